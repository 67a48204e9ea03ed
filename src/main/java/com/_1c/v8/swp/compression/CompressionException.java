/*
 * Checked exception for a failed compress or decompress step, carrying a message, an underlying
 * cause, or both.
 */
package com._1c.v8.swp.compression;

/**
 * Ошибка сжатия или распаковки данных.
 */
public class CompressionException extends Exception {

    public CompressionException(String msg) {
        super(msg);
    }
    
    public CompressionException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
    
    public CompressionException(Throwable throwable) {
        super(throwable);        
    }

}
