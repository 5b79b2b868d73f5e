/*
 * Builds a BsRequestHeader in one call through its Builder. It throws IllegalArgumentException
 * when businessType or command is null or empty, and it accepts null data.
 */
package com.quarinor.speaker.player.mhdInterface.unisound.request;

/**
 * 消息协议工厂
 *
 */
public class RequestProtocolFactory {


    public static <E> BsRequestHeader<E> buildRequestContent(final String businessType, final String command,
                                                             final E data) {
        return new BsRequestHeader.Builder<E>()
                .setBusinessType(businessType)
                .setCommand(command)
                .setData(data)
                .build();
    }
}
