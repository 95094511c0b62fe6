package abdelrahman.wifianalyzerpro;

/**
 * Element type of MainActivity.aliasList, the network aliases stored as JSON under "aliasList".
 * The settings screen only counts and clears the list, so no member of an entry is read.
 */
public class AliasEntry {
}
