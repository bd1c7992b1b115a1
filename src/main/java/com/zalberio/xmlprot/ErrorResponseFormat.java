package com.zalberio.xmlprot;

/**
 * The forms a fault response can take, as the FaultResponseFormat attribute
 * of a request names them.
 */
public enum ErrorResponseFormat
{
    /** A fault response envelope in XML. */
    XML,

    /** An HTML page. */
    HTML
}
