package com.hivemq.bootstrap.netty;

public class NettyConfiguration {}
