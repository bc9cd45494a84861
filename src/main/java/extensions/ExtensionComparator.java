package extensions;

public class ExtensionComparator {}
