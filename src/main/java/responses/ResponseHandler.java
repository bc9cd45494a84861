package responses;

public interface ResponseHandler {}
