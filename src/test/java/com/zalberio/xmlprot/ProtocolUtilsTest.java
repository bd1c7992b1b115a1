/*
 * Tests that ProtocolUtils.outputResponseDoc writes the protocol headers, the content type and the
 * fault envelope, once for a request type and once for none. Each test writes through the fake
 * response built by response(), which records headers in m_headers and body bytes in m_body, and
 * then checks both. JUnit creates a new instance for each test method, so both start empty every
 * time.
 */
package com.zalberio.xmlprot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.xmlprot.mxtj.EnvelopeComposer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The response headers and fault envelopes that the handler servlets write.
 */
public class ProtocolUtilsTest
{
    /**
     * Header name to value, filled by the proxy; setting the same name twice keeps only the last
     * value.
     */
    private final Map m_headers = new HashMap();
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();

    /** A response that keeps its headers and body. */
    private HttpServletResponse response()
    {
        // Every written byte is appended to m_body; isReady always answers true and the write
        // listener is ignored, so writes never wait.
        final ServletOutputStream out = new ServletOutputStream()
        {
            public void write(int b)
            {
                m_body.write(b);
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener l)
            {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletResponse.class}, new InvocationHandler()
            {
                // Methods are matched by name only, so overloads are handled alike; every call
                // except getOutputStream returns null.
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    if (m.getName().equals("setHeader"))
                    {
                        m_headers.put(args[0], args[1]);
                    }
                    else if (m.getName().equals("setContentType"))
                    {
                        // The content type is stored as a header so the tests can check it
                        // together with the protocol headers.
                        m_headers.put("Content-Type", args[0]);
                    }
                    return m.getName().equals("getOutputStream") ? out : null;
                }
            });
    }

    @Test
    public void faultOfATypeIsNamedAfterItAndCarriesItsVersionAndDtd() throws Exception
    {
        ProtocolUtils.outputResponseDoc(response(),
            EnvelopeComposer.createFaultResponse(ProtocolRequestType.tableInfo, "no table", null),
            ProtocolRequestType.tableInfo, "t9", "UTF-8", true);
        // The response header is the fault name of the request type: tableInfo gives
        // "TableInfoFaultResponse".
        assertEquals("TableInfoFaultResponse", m_headers.get("MI_XMLProtocolResponse"));
        assertEquals("4.7.0", m_headers.get("MI_XMLProtocolVersion"));
        assertEquals("t9", m_headers.get("MI_XMLProtocolTransactionId"));
        assertEquals("text/xml", m_headers.get("Content-Type"));
        String xml = m_body.toString("UTF-8");
        assertTrue(xml, xml.contains("<!DOCTYPE ResponseEnvelope SYSTEM \""
                                     + ProtocolRequestType.tableInfo.getCurrentDTD() + "\">"));
        assertTrue(xml, xml.contains("<TableInfoFaultResponse>"));
        assertTrue(xml, xml.contains("<Message>no table</Message>"));
    }

    @Test
    public void nullTypeGivesPlainFaultAndTheCapabilitiesVersion() throws Exception
    {
        // With no request type and no transaction id, the plain FaultResponse name is expected.
        ProtocolUtils.outputResponseDoc(response(), EnvelopeComposer.createFaultResponse(null, null, null),
                                        null, null, "UTF-8", true);
        assertEquals("FaultResponse", m_headers.get("MI_XMLProtocolResponse"));
        // The version header falls back to the one of serverCapabilities.
        assertEquals(ProtocolRequestType.serverCapabilities.getCurrentVersionHeader(),
                     m_headers.get("MI_XMLProtocolVersion"));
        // A null transaction id must leave its header unset rather than set it to null.
        assertTrue(!m_headers.containsKey("MI_XMLProtocolTransactionId"));
        assertTrue(m_body.toString("UTF-8").contains("<FaultResponse>"));
    }
}
