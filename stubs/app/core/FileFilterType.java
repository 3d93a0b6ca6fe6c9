// Stand-in for a file-picker library: the order documents are listed in.
package app.core;

public enum FileFilterType {
    name
}
