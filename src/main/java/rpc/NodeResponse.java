package rpc;

public class NodeResponse {}
