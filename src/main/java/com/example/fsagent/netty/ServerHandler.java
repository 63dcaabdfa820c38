/*
 * Spring-managed Netty inbound handler with no overrides, so it forwards every event unchanged to
 * the next handler in the pipeline.
 */
package com.example.fsagent.netty;

import io.netty.channel.ChannelInboundHandlerAdapter;

import org.springframework.stereotype.Component;

@Component
public class ServerHandler extends ChannelInboundHandlerAdapter {

}
