/*
 * Inherits JSONConverterFactory's conversions unchanged; create only returns a fresh instance of
 * this subclass.
 */
package com.renrevex.app.http;

/**
 * Converter of the passport's answers: they are JSON, read like the signed services'.
 */
public class IrConverterFactory extends JSONConverterFactory {
    public static IrConverterFactory create() {
        return new IrConverterFactory();
    }
}
