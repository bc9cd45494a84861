package dispatch;

public class ResponseFuture {}
