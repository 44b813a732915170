/*
 * Opens a file by path, passes the open stream to an InputStreamProcessor, closes the stream and
 * returns whatever the processor returned. An IOException from processing is held until the stream
 * has been closed, and it takes precedence over any failure while closing.
 */
package com.meldalio.idm.sts.library.impl;

import java.io.FileInputStream;
import java.io.IOException;

final class InputStreamProcessingTemplate {
    
    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private InputStreamProcessingTemplate() {
    }
    
    public static Object process(
            String inputStreamLocation, 
            InputStreamProcessor inputStreamProcessor 
    ) throws IOException {
        FileInputStream inputStream = new FileInputStream(inputStreamLocation);
        Object returnValue = null;
        IOException processException = null;
        if (inputStream == null) {
            throw new NullPointerException();
        }
        try {
            returnValue = inputStreamProcessor.process(inputStream);
        } catch (IOException exp) {
            // The exception is kept instead of thrown here so that close in the finally block
            // still runs first.
            processException = exp;
        } finally {
            try {
                inputStream.close();
            } catch (IOException exp) {
                //something went wrong while closing the inputstream;
                //an exception raised while processing takes precedence,
                //otherwise the exception from closing is rethrown
                if (processException != null) {
                    throw processException;
                } else {
                    throw exp;
                }
            }
        }
        if (processException != null) {
            throw processException;
        }
        return returnValue;
    }
}
