package plugin.google.maps;

/**
 * Stand-in for the maps plug-in's PluginTileOverlay (outside code): the overlay that creates a
 * PluginTileProvider and hands itself to it. PluginTileProvider calls none of its members.
 */
public class PluginTileOverlay {
}
