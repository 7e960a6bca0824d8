package com.landalin.xlib.http;

import java.util.Map;

/** Signs form parameters and gives the headers every request carries. */
public interface RequestSigner {

    /** Adds the signature to {@code params}. */
    void sign(Map<String, String> params);

    Map<String, String> buildHeaders();
}
