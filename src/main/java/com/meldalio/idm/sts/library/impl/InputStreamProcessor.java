/*
 * Callback that reads an already opened stream and returns a result.
 */
package com.meldalio.idm.sts.library.impl;

import java.io.IOException;
import java.io.InputStream;

interface InputStreamProcessor {

    public Object process(InputStream inputStream) throws IOException; 

}
