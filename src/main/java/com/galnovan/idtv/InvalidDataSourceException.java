package com.galnovan.idtv;

/**
 * Represents errors when trying to retrieve data from some data source such as
 * the broadcast network interface of the hosting device. This error may be due
 * to the malformed or unexpected data format or simply the device is not
 * configured properly for that network source.
 */
public class InvalidDataSourceException extends Exception {

    /**
     * Both constructors pass straight to Exception; the reason becomes the message.
     */
    public InvalidDataSourceException() {
        super();
    }

    public InvalidDataSourceException(String reason) {
        super(reason);
    }
}
