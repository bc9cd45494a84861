package matcher;

public class BucketCleaner {}
