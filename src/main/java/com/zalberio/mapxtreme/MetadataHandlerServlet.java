/*
 * Answers table info and attribute statistics requests that the calling servlet has already parsed
 * and forwarded. The request type and the parsed JDOM document arrive as request attributes. The
 * servlet finds the map definition layer in the document, either inline or through a named
 * resource. It then builds a table description helper and a data provider from that layer, runs
 * one query and wraps the resulting XML element in a response envelope. Any exception becomes a
 * fault envelope, and the finally block always writes exactly one response.
 */
package com.zalberio.mapxtreme;

import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.MXJLog;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.XMLCharUtil;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.EnvelopeComposer;
import com.zalberio.xmlprot.mxtj.JDOMComposer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Servlet that handles metadata requests for the MapXtreme Java XML Web Service.
 * <p>
 * This servlet implements the metadata functionality of the MapXtreme Java XML Web Service. It is called
 * by {@link MapXtremeServlet}, and so it is not normally called directly.
 * <p>
 * The class reads the XML document forwarded by the servlet, extracts information from it and uses a
 * provider to access a data source and generate its response.
 * <p>
 * <i>See Also:</i>
 * <li>{@link MapXtremeServlet} - The MapXtreme Java XML Web Service servlet that invokes this servlet
 * 
 */
public class MetadataHandlerServlet
   extends HttpServlet
{
   /**
    * Read once when the class loads and shared by every request; it is the encoding used for both
    * success and fault responses.
    */
   private static final String m_xmlEncoding = XMLUtils.getXmlEncoding();
      
   /**
    * Initialize the servlet.
    * <p>
    * Use the logging level to control whether messages related to the servlet are written to its log file.
    */
   public void init(ServletConfig cfg) throws ServletException
   {
      super.init(cfg);
      if(MXJLog.getLog().isInfoEnabled())
         MXJLog.getLog().info("(MHS) XML encoding: "+m_xmlEncoding);
   }

   /**
    * Handles a forwarded table info or attribute statistics request and writes the response,
    * or a fault response if the request fails.
    */
   public void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      JDOMComposer compose = null;
      // The forwarding servlet sets this attribute; if it is missing, the equals call below throws
      // a NullPointerException that the catch turns into a fault response.
      String requestType = (String) req.getAttribute("com.zalberio.mapxtreme.request_type");
      ProtocolRequestType protRequestType = null;
      boolean bFault = false;
      try
      {
         if (requestType.equals("TableInfoRequest"))
         {
            protRequestType = ProtocolRequestType.tableInfo;
         }
         else if (requestType.equals("AttributeStatisticsRequest"))
         {
            protRequestType = ProtocolRequestType.attributeStatistics;
         }
         else
         {
            // protRequestType is still null here, so the fault envelope and the output call
            // receive a null request type.
            throw new InvalidRequestException("Unknown request type: " + requestType);
         }
         
         // The attribute must already hold a parsed Document; the request body is never read in
         // this servlet.
         Document doc = (Document) req.getAttribute("com.zalberio.mapxtreme.req_data");
         if (doc == null) {
            throw new InvalidRequestException("No request data found");
         }
         MXJLog.getLog().debug("MDHServlet got request from attribute");
         compose = this.createResponseComposer(doc, protRequestType);
      }
      catch(Exception ex)
      {
         bFault = true;
         MXJLog.getLog().error("Error processing request.", ex);
         // The fault keeps whatever type was chosen before the failure, which is null if the
         // failure came from the type check.
         compose = EnvelopeComposer.createFaultResponse(protRequestType, ex.getMessage(), null );
      }
      finally
      {
         String transactionId;
         transactionId = req.getHeader("MI_XMLProtocolTransactionId");
         // setBufferSize must be called before any content is written, so it runs before the
         // output call. A container-reported size of 0 is raised to 1024 bytes.
         if(resp.getBufferSize()==0) 
            resp.setBufferSize(1024);
         // compose holds either the success composer or the fault composer. The transaction id is
         // copied from the request header into the response.
         ProtocolUtils.outputResponseDoc(resp, compose, protRequestType, transactionId, m_xmlEncoding, bFault);
      }        
   }

   /**
    * Builds the response composer for a table info or attribute statistics request.
    */
   public JDOMComposer createResponseComposer(Document doc,
                           ProtocolRequestType protRequestType )
      throws Exception
   {
      Element root = doc.getRootElement();
      // The request body is expected under a child element named by the request type's header,
      // directly below the document root.
      Element child = root.getChild(protRequestType.getTypeHeader());
      Element mapDefinition = child.getChild("MapDefinitionLayer");
      // Inline MapDefinitionLayer takes priority. If neither it nor NamedMapLayer is present,
      // mapDefinition stays null and the getChild call below throws, which the caller reports as a
      // fault.
      if (mapDefinition == null)
      {
         Element namedMapLayer = child.getChild("NamedMapLayer");
         if (namedMapLayer != null)
         {
            mapDefinition = Utils.resolveNamedResource(namedMapLayer.getChild("ResourceID"));
         }
      }
      Element conn = mapDefinition.getChild("Connection");
		
      // The handler gets a detached JDOM copy of the Connection element, so changes made to that
      // copy do not reach the request document.
      TableDescHelper tableDescHelper = DataProviderFactory.getHandler((Element)(conn.clone())).createTableDescHelper(mapDefinition);
      DataProvider dataProvider = DataProviderFactory.create(mapDefinition, null);

      JDOMComposer composer = null;
      if (protRequestType == ProtocolRequestType.tableInfo)
      {
         MXJLog.getLog().debug("Processing getTableInfo() request");
         TableInfo tableInfo = dataProvider.getTableInfo(tableDescHelper);
         composer = buildTableInfoResponse(tableInfo);
      }
      else if (protRequestType == ProtocolRequestType.attributeStatistics)
      {
         MXJLog.getLog().debug("Processing fetchColumnStatistics() request");
         String attName = child.getChildText("AttName");
         // Statistics are computed with the shared default query parameters, so no filtering from
         // the request is applied.
         ColumnStatistics columnStatistics = dataProvider.queryForColumnStatistics(tableDescHelper, attName, QueryParams.m_defaultQP);
         composer = buildColStatsResponse(columnStatistics, attName);
      }
      // Returns null for any request type other than the two handled above.
      return composer;
   }

   private JDOMComposer buildTableInfoResponse(TableInfo tableInfo)
      throws Exception
   {
      Element root = new Element("TableInfoResponse");
      root.addContent(MapCommonElements.createTableInfo(tableInfo));

      return EnvelopeComposer.createResponse(ProtocolRequestType.tableInfo, root);
   }

   private JDOMComposer buildColStatsResponse(ColumnStatistics cs,
           String attName)
      throws Exception
   {
      Element root = new Element("AttributeStatisticsResponse");
      Element attStat = new Element("AttStatistics");
      root.addContent(attStat);
      // The column's type name comes from the runtime type of its minimum value. The same name
      // later decides how each histogram bar bound is written.
      String attnType = Utils.getAttNameType(cs.getMin()).toString();
      attStat.addContent(MapCommonElements.createAttNameTyped(attName, attnType));
      Element attCount = new Element("AttCount");
      attCount.addContent(String.valueOf(cs.getCount()));
      attStat.addContent(attCount);
      Element attMinValue = new Element("AttMinValue");
      attMinValue.addContent(cs.getMin().toString());
      attStat.addContent(attMinValue);
      Element attMaxValue = new Element("AttMaxValue");
      attMaxValue.addContent(cs.getMax().toString());
      attStat.addContent(attMaxValue);
      Element attMeanValue = new Element("AttMeanValue");
      attMeanValue.addContent(String.valueOf(cs.getMean()));
      attStat.addContent(attMeanValue);
      Element attStandardDeviation = new Element("AttStandardDeviation");
      attStandardDeviation.addContent(String.valueOf(cs.getStandardDeviation()));
      attStat.addContent(attStandardDeviation);

      // The histogram is optional; when it is null, the AttHistogram element is left out entirely.
      Histogram hist = cs.getHistogram();
      if (hist != null)
      {
         Element attHistogram = new Element("AttHistogram");
         attStat.addContent(attHistogram);
         Element barDataRange = new Element("BarDataRange");
         barDataRange.addContent(String.valueOf(hist.getBarWidth()));
         attHistogram.addContent(barDataRange);
         Element barList = new Element("BarList");
         attHistogram.addContent(barList);

         int numBars = hist.getNumBars();
         for (int i= 0; i < numBars; i++)
         {
            int count = hist.getCount(i);
            double cutoff = hist.getCutOff(i);

            Element barUpperBound = new Element("BarUpperBound");
            // For string columns the cutoff is treated as a character code, so 65.7 truncates to
            // 65 and is written as "A". A bar whose character is not legal XML is skipped along
            // with its count, so BarList can hold fewer than numBars bars.
            if (attnType.equals("string"))
            {
               char ch = (char)((int)cutoff);
               if (XMLCharUtil.isChar(ch))
                  barUpperBound.addContent(String.valueOf(ch));
               else
                  continue;
            }
            else if (attnType.equals("date"))
            {
               // For date columns the cutoff is treated as a year, so 1999.6 becomes 1 January
               // 1999. The date is written in the default locale's date format, and only the date
               // part of the Calendar appears in the output.
               Calendar cal = Calendar.getInstance();
               cal.set((int)cutoff, Calendar.JANUARY, 1);
               Date date = cal.getTime();
               barUpperBound.addContent(DateFormat.getDateInstance().format(date));
            }
            else if (attnType.equals("int"))
               barUpperBound.addContent(String.valueOf((int)cutoff));
            else
               barUpperBound.addContent(String.valueOf(cutoff));
                     
            Element bar = new Element("Bar");
            bar.addContent(barUpperBound);
            Element barAttCount = new Element("BarAttCount");
            barAttCount.addContent(String.valueOf(count));
            bar.addContent(barAttCount);
            barList.addContent(bar);
         }
      }

      // The envelope is always tagged as an attribute statistics response, whatever request type
      // the caller passed in.
      return EnvelopeComposer.createResponse(ProtocolRequestType.attributeStatistics, root);
   }

}
