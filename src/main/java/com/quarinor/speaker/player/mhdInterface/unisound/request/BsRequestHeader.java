/*
 * An envelope for an outgoing request: a version (default "2.0.0"), a business type, a command, a
 * generic data payload and an EffectiveToken. The constructor is private, so instances come from
 * the nested Builder. You set the fields, then build() runs check() and only then constructs the
 * header. A missing data payload is allowed, but the two strings are required.
 */
package com.quarinor.speaker.player.mhdInterface.unisound.request;

import android.text.TextUtils;

public class BsRequestHeader<T> {
    private String version = "2.0.0";
    private String businessType;
    private String command;
    private T data;
    /**
     * There is no setter for this field; the constructor fills it, so each header gets a new
     * token.
     */
    private EffectiveToken tcl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    private BsRequestHeader(String businessType, String command, T data) {
        this.businessType = businessType;
        this.command = command;
        this.data = data;
        this.tcl = getEffective();
    }

    private EffectiveToken getEffective() {
        return new EffectiveToken();
    }

    public static class Builder<E> {
        private String businessType;
        private String command;
        private E data;

        public Builder() {
        }

        public Builder setBusinessType(String businessType) {
            this.businessType = businessType;
            return this;
        }

        public Builder setCommand(String command) {
            this.command = command;
            return this;
        }

        public Builder setData(E data) {
            this.data = data;
            return this;
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so an empty businessType or command is
         * rejected too, despite the wording of the messages.
         */
        void check() {
            if (TextUtils.isEmpty(this.businessType)) {
                throw new IllegalArgumentException("businessType may not be null.");
            }
            if (TextUtils.isEmpty(this.command)) {
                throw new IllegalArgumentException("command may not be null.");
            }
        }

        /**
         * The builder's values are passed into the constructor, so later builder calls do not
         * change a header that has already been built.
         */
        public BsRequestHeader build() {
            this.check();
            return new BsRequestHeader(this.businessType, this.command, this.data);
        }
    }
}
