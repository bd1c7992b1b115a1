/*
 * Answers MapVectorRequest protocol requests by reading a request document that has already been
 * parsed and stored as a request attribute, running one data-provider query and streaming the
 * features back. sendResponse resolves the layer element, which may be a named resource merged
 * with the request's QueryConditions and RequiredColumns. It builds a DataProvider and
 * TableDescHelper from that layer and turns the GeoCondition, AttCondition and AttTupleCondition
 * elements into SpatialConditions and AttributeConditions arrays. It then picks a query type and
 * lets getFeatureSet dispatch the matching provider call, wrapping spatial results in a
 * FilteredFeatureSet when attribute conditions are also present. The result is written as binary
 * MSF or as GML inside a ResponseEnvelope and then disposed. Any exception is turned into a fault
 * envelope by service, but only while the response is still uncommitted.
 */
package com.zalberio.mapxtreme;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FilteredFeatureSet;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.msf.MSFWriter;
import com.zalberio.dp.util.msf.SocketMSFRasterEncoder;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamArray;
import com.zalberio.xml.GMLWriter;
import com.zalberio.xml.XMLWriter;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.EnvelopeComposer;
import com.zalberio.xmlprot.mxtj.OGCUtil;
import com.zalberio.xmlprot.mxtj.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
* <P>This Servlet processes MapVectorRequest protocol requests.
*
*/

public class VectorHandlerServlet extends HttpServlet
{
	/**
	 * Query type codes chosen in sendResponse or stored per GeoCondition by getSpatialConditions,
	 * and switched on in getFeatureSet; they are bytes so they fit the SpatialConditions field and
	 * the trace switch.
	 */
	protected static final byte QUERY_BY_RECT         = 1;
	protected static final byte QUERY_BY_RADIUS       = 2;
	protected static final byte QUERY_BY_REGION       = 3;
	protected static final byte QUERY_BY_PKEY         = 4;
	protected static final byte QUERY_BY_ATTR         = 5;
	protected static final byte QUERY_AT_POINT        = 6;
	protected static final byte QUERY_ALL             = 7;
	/**
	 * Selected when the attribute conditions come from AttTupleCondition elements, so several
	 * columns are matched together per tuple of values.
	 */
	protected static final byte QUERY_BY_ATTRIBUTES   = 8;
	
	/**
	 * Content type for the default GML response; BINARY_MIME_TYPE is used only when the request
	 * asks for MSF.
	 */
	private static final String TEXT_XML_MIME_TYPE = "text/xml";
	private static final String BINARY_MIME_TYPE = "application/octet-stream";
	
    // MSF version
    private static int MSF_CURRENT_VERSION = MSFWriter.getCurrentVersion();
    /**
     * Both bounds are read once when the class loads; getMSFVersion rejects any requested version
     * below the minimum or above the current one.
     */
    private static int MSF_MIN_SUPPORTED_VERSION = MSFWriter.getMinimumVersionSupported();
    
	/**
	 * The same encoding is given to the GML XMLWriter and to fault responses, so both kinds of
	 * output declare a matching encoding.
	 */
	private static final String m_xmlEncoding = XMLUtils.getXmlEncoding();
	/**
	 * Logged at warn level whenever a SocketException interrupts writing either output format,
	 * instead of treating it as a request failure.
	 */
	private static final String CLIENT_TERMINATED_CONNECTION = "(VHS) Connection terminated by client.";
	
	/**
	 * Initialize Servlet
	 */
	public void init(ServletConfig config) throws ServletException 
	{
		// always call super.init(...) first
		super.init(config);

		// The level check avoids building the message string when info logging is off.
		if (MXJLog.getLog().isInfoEnabled()) {
			MXJLog.getLog().info("(VHS) XML encoding: " + m_xmlEncoding);
		}
	}

	/**
	 * Reads the parsed request document from the request attributes and sends the response.
	 * Traps all exceptions generated in the request processing then outputs the error
	 * results back to the client in an XML format.
	 *
	 * @param httpServletRequest
	 * @param httpServletResponse
	 *
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws javax.servlet.ServletException, java.io.IOException
	{
	    // Every exception, including a missing request document, a malformed request or a provider
	    // failure, ends in the catch below rather than escaping to the container.
	    try
	    {
	
	        // The servlet never reads the HTTP body itself; the parsed JDOM document must already
	        // be stored under this attribute name before service runs.
	        Document reqDoc = (Document) httpServletRequest.getAttribute("com.zalberio.mapxtreme.req_data");
	        if (reqDoc == null)
	        {
	            // Thrown so that the catch block sends a fault envelope, the same path as every
	            // other failure.
	            throw new InvalidRequestException("No request data found");
	        }
	        MXJLog.getLog().debug("VHServlet got request from attribute");
	        sendResponse(reqDoc, httpServletRequest, httpServletResponse);
	    }
	    catch (Exception e) 
	    {
	        // The full stack trace is logged before the client receives only the message text.
	        MXJLog.getLog().error(e.getMessage(), e);
	        // Commit exception to client ONLY IF nothing has already been commited..
	        if (!httpServletResponse.isCommitted())
	        {
	            // The transaction id may be null when the client sent no header; it is passed
	            // through to the fault response either way.
	            String transId = httpServletRequest.getHeader("MI_XMLProtocolTransactionId");
	            ProtocolUtils.outputResponseDoc(
	                    httpServletResponse,
	                    EnvelopeComposer.createFaultResponse(ProtocolRequestType.mapVector, e.getMessage(), null),
	                    ProtocolRequestType.mapVector,
	                    transId,
	            	    m_xmlEncoding,
	                    true
	                    );
	        }
	    }
	}
	
	/**
	 * Get the query results and write them back to the client as a GML feature collection
	 * or in MSF format.
	 *
	 * @param requestDoc
	 * @param httpServletRequest
	 * @param httpServletResponse
	 */
	public void sendResponse (Document requestDoc, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
	{
		FeatureSet resultFeatureSet = null;

		// The root element must contain a MapVectorRequest child; if it is missing, the next
		// accesses throw a NullPointerException, which service reports as a fault.
		Element mapVectorRequest = requestDoc.getRootElement().getChild("MapVectorRequest");

        // OGC
		CoordSys requestedCoordSys = getRequestedCoordSys(mapVectorRequest);
       
		// The inline layer element; for a named layer it is replaced below by a clone of the
		// resolved resource.
		Element layerElement = mapVectorRequest.getChild("MapVectorRequestLayer");
		Element namedMapLayerElement = layerElement.getChild("NamedMapLayer");
        
		// For a named layer, the stored definition supplies the connection and table, while the
		// request keeps control of the query conditions and the returned columns.
		if(namedMapLayerElement!=null){
			Element queryConditionsElement = layerElement.getChild("QueryConditions");
		    Element reqColumnsElement = layerElement.getChild("RequiredColumns");
		    
		    Element resourceId = namedMapLayerElement.getChild("ResourceID");
			// Cloning keeps the resolved resource element unchanged when the request's children
			// are appended to it.
			layerElement =  (Element)(Utils.resolveNamedResource(resourceId)).clone();
			
			// detach is needed because a JDOM element can have only one parent, and the children
			// still belong to the request's layer element.
			if(queryConditionsElement!=null)
				layerElement.addContent(queryConditionsElement.detach());
			
			if(reqColumnsElement!=null)
				layerElement.addContent(reqColumnsElement.detach());			
		}

		// The provider and the table helper are both built from the final layer element, so a
		// named layer uses its resolved Connection child.
		DataProvider mapLayerDataProvider = DataProviderFactory.create(layerElement,null);
		TableDescHelper tableDescHelper = DataProviderFactory.getHandler(layerElement.getChild("Connection")).createTableDescHelper(layerElement);
        // QUERY_ALL remains the type when no spatial or attribute condition is found, and also on
        // the ClientQuery path.
        byte queryType = QUERY_ALL;

		SpatialConditions[] spatialConditions = null;
        String [] reqColumns = null;
		AttributeConditions[] attributeConditions = null;
		QueryParams qp = null;
		// Set once a branch below has already run the query, so the fallback at the end does not
		// query a second time.
		boolean handled = false;

        // Check for ClientQuery first
        Element clientQueryElement = layerElement.getChild("ClientQuery");
		// A ClientQuery skips all condition parsing, leaving reqColumns null (all columns) and the
		// type QUERY_ALL.
		if(clientQueryElement!=null)
		{
			// In getRequestedQueryParams order these flags ask for feature geometry, feature
			// style, label geometry, raster and label style but not the primary key, with no
			// search type.
			qp = new QueryParams(true,true,false,true,true,true,null);
		}
		else
		{
			// New Element specification ...
			// QueryConditions/GeoConditionSet/GeoCondition*   --Search Condition
			//   |
			//   |- RequiredColumns/AttName*      -- which column to return
			//       |
			//       |- RequiredColumns@FeatureGeometry  -- Geometry To Return
			//       |- RequiredColumns@LabelGeometry    -- Geometry To Return for use as Label
			//       |- RequiredColumns@FeatureStyle     -- Region or Line Style Geometry To Return
			//       |- RequiredColumns@LabelStyle       -- Label Properties Geometry To Return

			//   |
			//   |- QueryConditions/AttConditionSet/AttTupleCondition*  -- Secondary Filters
			//   |- QueryConditions/AttConditionSet/AttCondition*       -- Secondary Filters
			//   |- QueryConditions/AttConditionSet/AttCondition/AttValueSet/AttValue* -- Secondary Filters

			Element queryConditionsElement = layerElement.getChild("QueryConditions");
       

			//search conditions
			spatialConditions = getSpatialConditions(queryConditionsElement);
			// The provider's default search type is used when there is no GeoCondition to supply
			// an Operator.
			SearchType defaultSearchType = QueryParams.m_defaultQP.getSearchType();

			Element reqColumnsElement = layerElement.getChild("RequiredColumns");

			reqColumns = getRequestedColumnNames(reqColumnsElement);

			// Computed with the default search type; the spatial branch recomputes it with the
			// first GeoCondition's search type.
			qp = getRequestedQueryParams(reqColumnsElement,defaultSearchType);

			attributeConditions = getAttributeConditions(queryConditionsElement);

			// A spatial condition takes precedence over attribute conditions; only the first
			// GeoCondition's query type, search type and geometry are read.
			if(spatialConditions != null)  //spatial search
			{
				queryType = spatialConditions[0].getQueryType();
				defaultSearchType = spatialConditions[0].m_searchType;
				qp = getRequestedQueryParams(reqColumnsElement,defaultSearchType);

				resultFeatureSet = getFeatureSet(queryType,
						mapLayerDataProvider,
						tableDescHelper,
						layerElement,
						qp,
						requestedCoordSys,
						spatialConditions,
						attributeConditions,
						reqColumns);

				// Attribute conditions combined with a spatial search are not sent to the provider
				// query; they filter the spatial result through FilteredFeatureSet.
				if(attributeConditions != null)
				{
					List queryColumnList;
					List queryValueList;
					//check for secondary attTupleCondition
					if(queryConditionsElement.getChild("AttConditionSet").getChild("AttTupleCondition") != null){
						//there are secondary filters
						ArrayList columnList = new ArrayList();
						ArrayList operatorList = new ArrayList();
						ArrayList attributeList = new ArrayList();

						// Fills columnList with the first dimension's column names and
						// attributeList with one AttTuple per group of values, as traced in
						// getQueryByAttributesParameters.
						getQueryByAttributesParameters(attributeConditions,columnList,operatorList,attributeList);
						queryColumnList = columnList;
						queryValueList = attributeList;
					}
					else{
						// For plain AttCondition elements, only the first condition's column and
						// value string are used for the filter, even when several values were
						// given.
						queryColumnList = new ArrayList();
						queryValueList = new ArrayList();
						queryColumnList.add(attributeConditions[0].getColumnName());
						queryValueList.add(attributeConditions[0].getAttribute().getString());
					}

					// The filtered set wraps the spatial result, so disposing the returned set is
					// the only cleanup sendResponse performs.
					resultFeatureSet = createFilteredFeatureSet(resultFeatureSet, queryColumnList, queryValueList);
				}
				handled = true;
			}
			else if(attributeConditions != null)
			{
				// The pseudo column DISCOVER_PRIM_KEY_COL in the first condition marks the values
				// as primary key parts rather than a real column match.
				if(attributeConditions[0].getColumnName().equals("DISCOVER_PRIM_KEY_COL"))
				{
					queryType = QUERY_BY_PKEY;
					resultFeatureSet = getFeatureSet(queryType,
							mapLayerDataProvider,
							tableDescHelper,
							layerElement,
							qp,
							requestedCoordSys,
							spatialConditions,
							attributeConditions,
							reqColumns);
					handled = true;
				}
				else if(queryConditionsElement.getChild("AttConditionSet").getChild("AttTupleCondition") != null){
					// Tuple conditions match several columns at once and go to queryByAttributes
					// with an operator per column.
					queryType = QUERY_BY_ATTRIBUTES;

					resultFeatureSet = getFeatureSet(queryType,
							mapLayerDataProvider,
							tableDescHelper,
							layerElement,
							qp,
							requestedCoordSys,
							spatialConditions,
							attributeConditions,
							reqColumns);
					handled = true;
				}
				else
				{
					// Any other attribute-only request queries the first condition's column and
					// value.
					queryType = QUERY_BY_ATTR;

					resultFeatureSet = getFeatureSet(queryType,
							mapLayerDataProvider,
							tableDescHelper,
							layerElement,
							qp,
							requestedCoordSys,
							spatialConditions,
							attributeConditions,
							reqColumns);
					handled = true;
				}
			}
		}

		// Reached for ClientQuery requests and for requests with neither spatial nor attribute
		// conditions, which run with QUERY_ALL.
		if(!handled)
		{
			resultFeatureSet = getFeatureSet(queryType,
					mapLayerDataProvider,
					tableDescHelper,
					layerElement,
					qp,
					requestedCoordSys,
					spatialConditions,
					attributeConditions,
					reqColumns);
		}

		// Get the proper Ouput Format from the MapVectorRequest
        if(httpServletResponse.getBufferSize() == 0)
            httpServletResponse.setBufferSize(8192);
        
        // Protocol headers are set before the output stream or writer is obtained, because headers
        // cannot change once the response is committed.
        httpServletResponse.setHeader("MI_XMLProtocolResponse", "MapVectorResponse");
        httpServletResponse.setHeader("MI_XMLProtocolVersion", ProtocolRequestType.mapVector.getCurrentVersionHeader());
        
        String transactionID = httpServletRequest.getHeader("MI_XMLProtocolTransactionId");
        // The client's transaction id is echoed only when the request supplied one.
        if (transactionID != null) {
            httpServletResponse.setHeader("MI_XMLProtocolTransactionId", transactionID);
        }
		
        // initialize timer
        long startTime = 0;
    	// startTime stays 0 when info logging is off; the closing log is guarded by the same
    	// check, so the zero is never used.
    	if (MXJLog.getLog().isInfoEnabled()) 
    		startTime = System.currentTimeMillis();

        // Only the exact text MSF selects binary output; any other format text falls to GML.
        String responseFormat = getResponseFormat(mapVectorRequest);
        if (responseFormat.equals("MSF"))
        {
            // MSF Output format
        	httpServletResponse.setContentType(BINARY_MIME_TYPE);
            try{
                // The version is validated before any byte is written, so an unsupported version
                // still yields a fault envelope from service.
                int version = getMSFVersion(mapVectorRequest);
                // May resolve the local and remote addresses when the Compression attribute is
                // discover or absent.
                boolean useCompression = useZipCompression(mapVectorRequest, httpServletRequest);
                MSFWriter.writeFeatureSet(httpServletResponse.getOutputStream(), resultFeatureSet, new SocketMSFRasterEncoder(), useCompression, version);
            } catch (SocketException ignore){
            	// Client terminated the connection, nothing we can do about it
                MXJLog.getLog().warn(CLIENT_TERMINATED_CONNECTION);
            } finally {
            	// In finally, so the feature set is disposed whether writing succeeds, the client
            	// disconnects or another exception propagates.
            	dispose(resultFeatureSet);
            }
        }
        else
        {
            // Default is GML Output format
        	httpServletResponse.setContentType(TEXT_XML_MIME_TYPE);
            // GMLWriter writes into this XMLWriter, so both share one character stream to the
            // response writer.
            XMLWriter xml = new XMLWriter(httpServletResponse.getWriter(), true, false, m_xmlEncoding);
            GMLWriter gml = new GMLWriter(xml);
            try{
                // Header, DOCTYPE, envelope and response elements are written in document order,
                // and each closeElement mirrors an open in reverse order.
                xml.writeHeader();
                xml.writeDOCTYPE("ResponseEnvelope", ProtocolRequestType.mapVector.getCurrentDTD());
                xml.openElement("ResponseEnvelope");
                xml.openElement("MapVectorResponse");
                gml.writeFeatureSet(resultFeatureSet);
                xml.closeElement("MapVectorResponse");
                xml.closeElement("ResponseEnvelope");
            } catch (SocketException ignore){
            	// Client terminated the connection, nothing we can do about it
                MXJLog.getLog().warn(CLIENT_TERMINATED_CONNECTION);
            } finally {
            	// The writer is closed before the feature set is disposed, so any buffered output
            	// is pushed out first.
            	xml.close();
            	dispose(resultFeatureSet);
            }
        }
        
    	if (MXJLog.getLog().isInfoEnabled()) 
    	{
    		long endTime = System.currentTimeMillis();
    		// Milliseconds are converted to seconds with a fractional part, for example 1250 ms
    		// elapsed gives 1.25.
    		double executionTime = (endTime - startTime) / 1000.0;
    		MXJLog.getLog().info("Processing Query request... Total time: " + executionTime + " Secs");
    	}		
	}

	/**
     * Dispose the FeatureSet.  Catch all exceptions.
     * 
     * @param resultFeatureSet
     */
    public void dispose(FeatureSet resultFeatureSet)
    {
		// A null set is accepted, so callers may pass whatever the query returned.
		if (resultFeatureSet != null) 
		{
			try {
				// Failures are swallowed so that a dispose error inside a finally block cannot
				// replace an exception already propagating or break an already written response.
				resultFeatureSet.dispose();
			} catch (Exception e) {
				// It is ok to ignore the exception here
			} finally {
				resultFeatureSet = null;
			}
		}
    }

    /**
     * Collects AttName texts in order, skipping the primary key pseudo column; for example NAME,
     * DISCOVER_PRIM_KEY_COL, POP gives {NAME, POP}. Returns null when the element is absent or no
     * real name remains, which provider queries receive as reqColumns.
     */
    private String [] getRequestedColumnNames(Element reqColumnsElement) throws Exception
	{
		List attNameList;
		String [] columnArray = null;

		if (reqColumnsElement == null) return columnArray;

        List reqList = new LinkedList();
		String attName = null;

		attNameList = reqColumnsElement.getChildren("AttName");

		int j = 0;
		for (Iterator i = attNameList.iterator(); i.hasNext();)
		{
			attName = ((Element) i.next()).getText();
			if (attName.equals ("DISCOVER_PRIM_KEY_COL")) continue;

			reqList.add(attName);			
			j++;
		}

		// j equals the list size, so the array is allocated at exactly the number of kept names.
		if (j != 0) columnArray = (String[]) reqList.toArray(new String[j]);

		return columnArray;
	}

	/**
	 * Uses the first keyDim AttName texts as the key column names; for keyDim 2 and names STATE,
	 * COUNTY, NAME it returns {STATE, COUNTY}. Returns null when keyDim is below 1, when there are
	 * fewer names than keyDim, or when the pseudo column is among the first keyDim.
	 */
	private String[] getPrimaryKeyColumns(Element reqColumnsElement,
			int              keyDim)
	{
		if (reqColumnsElement == null || keyDim < 1) return null;

		List attNameList;
		String attName = null;

		attNameList = reqColumnsElement.getChildren("AttName");
		if (attNameList.size() < keyDim) return null;

		Iterator iter  = attNameList.iterator();
		String[] array = new String [keyDim];

		for (int i = 0; i < keyDim; i++)
		{
			attName = ((Element) iter.next()).getText();
			if (attName.equals ("DISCOVER_PRIM_KEY_COL"))
			{ array = null; break; }

			array[i] = attName;
		}

		return array;
	}

	/**
	 * MapCoordSys is required; without it getChild returns null and the next call throws, which
	 * becomes a fault response.
	 */
	private CoordSys getRequestedCoordSys(Element mapVectorRequest) throws Exception
	{
		Element mapCoordSys = mapVectorRequest.getChild("MapCoordSys");

		return CoordSysXMLCreator.createCoordSys(mapCoordSys.getChild("CoordinateReferenceSystem"));
	}


	/**
	 * Each flag is true only when its attribute parses as Boolean true, which ignores case, so
	 * TRUE counts but yes does not. A missing RequiredColumns element turns every flag off but
	 * keeps the given search type.
	 */
	private QueryParams getRequestedQueryParams(Element reqColumnsElement, SearchType searchType)throws Exception
	{
		String temp;

		if (reqColumnsElement == null) return new QueryParams(false, false, false, false, false, false, searchType);

		temp = reqColumnsElement.getAttributeValue("FeatureGeometry");
		boolean featureGeom = temp != null && new Boolean(temp).equals(Boolean.TRUE);

		temp = reqColumnsElement.getAttributeValue("FeatureStyle");
		boolean featureStyle = temp != null && new Boolean(temp).equals(Boolean.TRUE);

		//  Walk to see if the primary key column is requested
		boolean primaryKey = false;

		// Scans every child, not only AttName elements, for the pseudo column text; any single
		// match requests primary keys.
		for(Object obj : reqColumnsElement.getChildren()){

			Element child      = (Element)obj;
			String  columnName = child.getText();

			if ("DISCOVER_PRIM_KEY_COL".equals(columnName))
			{
				primaryKey = true;
			}
		}

		temp = reqColumnsElement.getAttributeValue("LabelGeometry");
		boolean labelGeom = temp!=null && new Boolean(temp).equals(Boolean.TRUE);

		temp = reqColumnsElement.getAttributeValue("Raster");
		boolean raster = temp!=null && new Boolean(temp).equals(Boolean.TRUE);

		temp = reqColumnsElement.getAttributeValue("LabelStyle");
		boolean labelStyle = temp!=null && new Boolean(temp).equals(Boolean.TRUE);

		return new QueryParams(
		featureGeom,    // Geometry for the feature
		featureStyle,   // Style information for the feature
		primaryKey,     // pkey
		labelGeom,      // Geometry for the Label
		raster,         // Find rasters
		labelStyle,     // Return the style for this label.
		searchType);
	}

	/**
	 * Splits the flat conditions into keys of getDimension values each, using the dimension stored
	 * on element 0. With dimension 2 and six conditions it builds three keys from the pairs
	 * starting at positions 0, 2 and 4.
	 */
	private PrimaryKey [] getRequestedPrimaryKeys(AttributeConditions[] attConds)
	{
		int xDim = attConds[0].getDimension();
		int xCnt = attConds.length / xDim;

		PrimaryKey [] retVal = new PrimaryKey[xCnt];
		Attribute [] key = new Attribute[xDim];

		for (int t = 0; t < attConds.length; t++)
		{
			// i is the position inside the current key; when it reaches the last slot the key is
			// complete.
			int i = t%xDim;

			key[i] = attConds[t].getAttribute();

			if (i == xDim - 1)
			{
				// For t 3 and dimension 2, the key completes at slot (4/2)-1 = 1, the second key.
				retVal[((t+1)/xDim)-1] = new PrimaryKey (key);
				// A fresh array per key ensures the array given to one PrimaryKey is never
				// overwritten by the next key's values.
				key = new Attribute[xDim];
			}
		}
 
		return retVal;
	}

	/**
	 * Column names and operators come from the first dimension's conditions; values are grouped
	 * row by row into AttTuples. With dimension 2 and conditions (A=1, B=2, A=3, B=4), columns are
	 * [A, B] and tuples are [(1,2), (3,4)].
	 */
	private void getQueryByAttributesParameters(AttributeConditions [] attributeConds,
			List colNames,
			List operators,
			List attributes)
	{
		int xDim = attributeConds[0].getDimension();
		int xCnt = attributeConds.length/xDim;

		for (int i = 0; i < xDim ; i++)
		{
			AttributeConditions ac = attributeConds[i];
			colNames.add(ac.getColumnName());
			// Operator text is turned into an AttOperator through the library's lookup method.
			operators.add(AttOperator.getAttOperator(ac.getOperator()));
		}

		for (int x = 0; x < xCnt; x++)
		{
			AttTuple attTuple = new AttTuple();
			for (int i = 0; i < xDim; i++)
			{
				// Row-major index: tuple x, column i reads condition x*dim+i, for example x 1, i 0
				// with dim 2 reads condition 2.
				AttributeConditions attCondition = attributeConds[x*xDim + i];
				attTuple.add(attCondition.getAttribute());
			}
			attributes.add(attTuple);
		}
	}

	/**
	 * Builds a log label from a query type code; a type with no case yields only the leading and
	 * trailing words.
	 */
	private String createTraceString (byte what)
	{
        StringBuffer sb = new StringBuffer(47);
        sb.append("Processing");

		switch (what)
		{
		case QUERY_ALL:    		    sb.append(" searchAll");		    break;
		case QUERY_BY_RECT:    		sb.append(" searchWithinRectangle");break;
        case QUERY_BY_REGION:       sb.append(" searchWithinRegion");    break;
		case QUERY_BY_PKEY:   		sb.append(" searchByPrimaryKey");    break;
		case QUERY_AT_POINT:  		sb.append(" searchAtPoint");         break;
		case QUERY_BY_ATTR:         sb.append(" searchByAttribute");    break;
		}   

        sb.append(" request");

        return sb.toString ();
	}
	
    /**
     * Returns the trimmed VectorDataFormat text; the constraints element must exist or this
     * throws.
     */
    private String getResponseFormat(Element mapVectorRequest) {
        Element constraints = mapVectorRequest.getChild("MapVectorResponseConstraints");
		return constraints.getChildTextTrim("VectorDataFormat");
    }
    
	/**
	 * Defaults to the current MSF version. A Version attribute must parse as an integer within the
	 * supported range; for example, with a minimum of 1 and a current version of 3, 2 is accepted
	 * and 4 throws.
	 */
	private int getMSFVersion(Element mapVectorRequest) {
        Element constraints = mapVectorRequest.getChild("MapVectorResponseConstraints");
        Element format = constraints.getChild("VectorDataFormat");
        int version = MSF_CURRENT_VERSION;
        String strVersion = format.getAttributeValue("Version");
        if (strVersion != null) {
        	int vVersion = Integer.parseInt(strVersion);
        	if (vVersion < MSF_MIN_SUPPORTED_VERSION || vVersion > MSF_CURRENT_VERSION) {
        		throw new IllegalArgumentException("Unsupported protocol, MSF : " + vVersion);
        	}
        	version = vVersion;
        }
        return version;
    }    
    
	/**
	 * Compression is on for zip and off for any other explicit value except discover. When the
	 * value is discover or absent, compression is on only when the client address differs from the
	 * server address the request arrived on.
	 */
	private boolean useZipCompression(Element mapVectorRequest, HttpServletRequest httpServletRequest) throws UnknownHostException {
		Element constraints = mapVectorRequest.getChild("MapVectorResponseConstraints");
		Element format = constraints.getChild("VectorDataFormat");
		boolean useCompression= false;
		String strCompression = format.getAttributeValue("Compression");
        if (strCompression != null) {
        	// if compression="zip" use compression, 
        	// otherwise if compression="discover", let the server discover whether it needs to compress
        	// otherwise default to no compression
        	if (strCompression.equals("discover")) {
        		useCompression = !isRequestOriginatingFromHost(httpServletRequest); // compress for remote connections
        	} else {
        		useCompression = strCompression.equals("zip");
        	}
        } else {
        	useCompression = !isRequestOriginatingFromHost(httpServletRequest); // compress for remote connections
        }
	    return useCompression;
	}
	
	/**
	 * Both values are the textual IP addresses reported by the container, so the comparison is
	 * between addresses, for example a loopback client calling the loopback address compares
	 * equal.
	 */
	private boolean isRequestOriginatingFromHost(HttpServletRequest httpServletRequest) throws UnknownHostException {
		// determine the address of this server that the request came in on
    	InetAddress hostIP = InetAddress.getByName(httpServletRequest.getLocalAddr());
		// determine the host that make this request
		InetAddress remoteIP = InetAddress.getByName(httpServletRequest.getRemoteAddr());
		// Now check if the remote IP is equal to server IP
    	return hostIP.equals(remoteIP);
	}
	
	/**
	 * Builds one SpatialConditions per GeoCondition, or returns null when there is no
	 * QueryConditions element, no GeoConditionSet, or no GeoCondition child.
	 */
	private SpatialConditions [] getSpatialConditions(Element conditionsElement)
	{
		SpatialConditions[] retVal = null;

		if (conditionsElement == null) return retVal;

		Element geoConditionSet = conditionsElement.getChild("GeoConditionSet");

		if (geoConditionSet == null) return retVal;

		List geoSearchConditions = null;
		int  i = 0;

		for(Object obj :geoConditionSet.getChildren("GeoCondition") )
		{
			Element geoSearchCondition = (Element)obj;
			Element geoOperand = geoSearchCondition.getChild("GeoOperand");

			Object geom = null;
			CoordSys csys = null;
			int queryType = 0;
			Element primElement;

			// The shapes are checked in the order Point, Box, Polygon, MultiPolygon, and a later
			// match overwrites an earlier one. An operand with none leaves type 0, which matches
			// no case in getFeatureSet, so no feature set is produced.
			primElement = geoOperand.getChild("Point");
			if (primElement != null)
			{ 
				geom = OGCUtil.parsePoint(primElement);
				csys = CoordSysXMLCreator.createCoordSys(primElement.getAttributeValue("srsName"));
				queryType = QUERY_AT_POINT;
			}

			primElement = geoOperand.getChild("Box");
			if (primElement != null)
			{ 
				geom = OGCUtil.parseBox(primElement);
				csys = CoordSysXMLCreator.createCoordSys(primElement.getAttributeValue("srsName"));
				queryType = QUERY_BY_RECT;			  
			}

			primElement = geoOperand.getChild("Polygon");
			if (primElement != null)
			{ 
				// Polygon and MultiPolygon leave csys null; only point and box operands take a
				// coordinate system from srsName.
				geom = OGCUtil.createGeometry(primElement, null);
				queryType = QUERY_BY_REGION;               
			}

			primElement = geoOperand.getChild("MultiPolygon");
			if (primElement != null)
			{
				geom = OGCUtil.createGeometry(primElement, null);
				queryType = QUERY_BY_REGION;
			}

			// The Operator attribute is required, because determineSearchType calls equals on its
			// value.
			SearchType  searchOp = determineSearchType (geoSearchCondition);
			String spatialCol = getSpatialColumn (geoSearchCondition);
			SpatialConditions spatialCondition = new SpatialConditions(geom,csys,(byte)queryType,searchOp,spatialCol);

			if (geoSearchConditions == null) 
				geoSearchConditions = new LinkedList ();

			geoSearchConditions.add(spatialCondition);
			i++;
		}

		if (geoSearchConditions != null) 
			retVal = (SpatialConditions[])geoSearchConditions.toArray(new SpatialConditions[i]);

		return retVal;
	}

	/**
	 * Flattens AttCondition values and AttTupleCondition tuples into one array with one condition
	 * per value, keeping document order. For a two-column tuple set with rows (A1,B1) and (A2,B2),
	 * it yields columns A, B, A, B with matching operators. The tuple dimension is stored on
	 * element 0 only.
	 */
	private AttributeConditions [] getAttributeConditions(Element conditionsElement)
	{
		AttributeConditions [] retVal = null;

		if (conditionsElement == null) return retVal;

		Element attConditionSet = conditionsElement.getChild("AttConditionSet");
		if (attConditionSet == null) return retVal;

		List attributeConditions = null;
		int i = 0;

		for(Object obj :attConditionSet.getChildren("AttCondition") )
		{
			Element attSearchCond = (Element)obj;
			String attName = attSearchCond.getChildText("AttName");
			Element attValueSet = attSearchCond.getChild("AttValueSet");

			// Each AttValue in a set becomes its own condition with the same column and operator.
			if (attValueSet != null)
			{
				for(Object oObj :attValueSet.getChildren("AttValue"))
				{
					Element attVal = (Element)oObj;

					String attValueString = getAttValueString(attVal);

					attributeConditions = updateAttrConditions(attributeConditions,
							attName,
							attValueString,
							attSearchCond.getChildText("AttOperator"));
					i++;
				}
			}
			else
			{
				Element attValue = attSearchCond.getChild("AttValue");
				String attValueString = getAttValueString(attValue);

				attributeConditions = updateAttrConditions(attributeConditions,
						attName, attValueString,
						attSearchCond.getChildText("AttOperator"));
				i++;
			}
		}

		// Stays 1 when there are no tuple conditions; each tuple condition overwrites it, so the
		// last one's column count is stored.
		int dim = 1;
		for (Iterator j = attConditionSet.getChildren("AttTupleCondition").iterator(); j.hasNext();)
		{
			Element attSearchTupCond = (Element) j.next();

			List attNames = attSearchTupCond.getChild("AttNameTuple").getChildren("AttName");           
			dim = attNames.size();

			String[] cols = new String[dim];

			int p = 0;
			for (Iterator k = attNames.iterator(); k.hasNext();)
			{
				cols[p++] = ((Element)k.next()).getText();
			}

			// Operators are matched to columns by position; each tuple must list at least as many
			// operators and names as it has values.
			List attOperators = attSearchTupCond.getChild("AttOperatorTuple").getChildren("AttOperator");
			String[] operators = new String[dim];

			p = 0;
			for (Iterator k = attOperators.iterator(); k.hasNext();)
			{
				operators[p++] = ((Element)k.next()).getText();
			}

			int q = 0;
			Element attValueSet = attSearchTupCond.getChild("AttValueTupleSet");

			if (attValueSet != null)
			{            	
				for(Iterator k = attValueSet.getChildren("AttValueTuple").iterator(); k.hasNext();)
				{
					Element attTup = (Element)k.next();
					// q restarts for each tuple, so the k-th value always pairs with the k-th
					// column and operator.
					q = 0;

					for (Iterator l = attTup.getChildren("AttValue").iterator(); l.hasNext();)
					{
						Element attVal = (Element) l.next();
						String attValueString = getAttValueString(attVal);

						attributeConditions = updateAttrConditions(attributeConditions,
								cols[q],
								attValueString,
								operators[q++]);
						i++;
					}
				}
			}
			else
			{
				Element attValTup = attSearchTupCond.getChild("AttValueTuple");

				for (Iterator k = attValTup.getChildren("AttValue").iterator(); k.hasNext();)
				{
					Element attVal = (Element)k.next();

					String attValueString = getAttValueString(attVal);

					attributeConditions = updateAttrConditions(attributeConditions,
							cols[q],
							attValueString,
							operators[q++]);
					i++;
				}
			}
		}
		if (attributeConditions != null)
		{
			retVal = (AttributeConditions[])attributeConditions.toArray(new AttributeConditions[i]);
			// Only element 0 carries the dimension; getRequestedPrimaryKeys and
			// getQueryByAttributesParameters read it from there.
			retVal[0].setDimension(dim);
		}
		return retVal;
	}

	/**
	 * Creates the list on the first call, so a conditions set with no values leaves the caller's
	 * list null and the method returns null.
	 */
	private List updateAttrConditions(List attrConditions, String attName,
			String attrValueStr,String attrOperator)
	{
		if (attrConditions == null) attrConditions = new LinkedList ();
		attrConditions.add(new AttributeConditions (attName, attrValueStr, attrOperator));
		return attrConditions;
	}

	/**
	 * Holds one parsed GeoCondition. getFeatureSet casts the geometry to DoubleRect, DoublePoint
	 * or VectorGeometry according to the query type, and sendResponse reads m_searchType directly.
	 */
	class SpatialConditions
	{
		private Object  m_geom          = null;
		private CoordSys m_csys         = null;
		private byte    m_queryType;
		private SearchType m_searchType = null;
		private String  m_spatialCol    = null;

		SpatialConditions (Object geom, CoordSys csys, byte queryType,SearchType searchType,String spatialCol)
		{
			m_geom = geom;
			m_csys = csys;
			m_queryType = queryType;
			m_searchType = searchType;
			m_spatialCol = spatialCol;
		}

		Object getSearchGeom (){ return m_geom; }
		byte getQueryType (){ return m_queryType; }
		CoordSys getSearchGeomCoordSys (){ return m_csys; }
	}

	/**
	 * Holds one column, value and operator triple. m_dim stays 0 on every element except the
	 * first, where getAttributeConditions sets the tuple dimension.
	 */
	class AttributeConditions
	{
		private String m_colName    = null;
		private String m_attrString = null;
		private String m_op         = null;
		private int    m_dim        = 0;

		AttributeConditions (String colName, String attrString, String op)
		{
			m_colName = colName;
			m_attrString = attrString;
			m_op = op;
		}

		private String getColumnName()     { return m_colName; }
		private String getOperator()       { return m_op; }

		/**
		 * Builds a new Attribute from the stored string on each call; the string is null when the
		 * value was marked IsNull.
		 */
		private Attribute getAttribute() { return new Attribute(m_attrString); }

		private void setDimension (int i) { m_dim = i; }
		private int getDimension  ()      { return m_dim; }
	}

	/**
	 * An empty AttName under GeoColumn is treated like an absent one, and both return null.
	 */
	private String getSpatialColumn (Element geoSearchCondition)
	{
		String retVal = null;

		Element geoColumnElement = geoSearchCondition.getChild("GeoColumn");

		if (geoColumnElement != null)
		{
			retVal = geoColumnElement.getChildText("AttName");
			if (retVal != null && retVal.equals("")) retVal = null;
		}
		return retVal;
	}

	/**
	 * Maps inside to entire, intersect to partial and mbr_intersect to mbr; any other operator
	 * returns null.
	 */
	private SearchType determineSearchType (Element geoSearchCondition)
	{
		SearchType retVal = null;
		String searchType = geoSearchCondition.getAttributeValue("Operator");

		if (searchType.equals ("inside"))         retVal = SearchType.entire;
		else if (searchType.equals ("intersect")) retVal = SearchType.partial;
		else if (searchType.equals ("mbr_intersect"))      retVal = SearchType.mbr;

		return retVal;
	}

	/**
	 * Only IsNull exactly equal to true yields a null value; otherwise the element text is used,
	 * which is an empty string for an empty element.
	 */
	private String getAttValueString(Element attribute)
	{
		String retVal;

		String isNullAtt = attribute.getAttributeValue("IsNull");

		if (isNullAtt !=null && isNullAtt.equals("true"))  retVal = null;
		else retVal = attribute.getText();
		
		return retVal;
	}

    /**
     * Runs the one provider query that matches queryType and returns its feature set, or null for
     * a type with no case. Spatial cases read only the first condition. QUERY_AT_POINT passes both
     * the search point's coordinate system and the requested output coordinate system.
     */
    private FeatureSet getFeatureSet(int queryType,
                                     DataProvider mapLayerDataProvider,
                                     TableDescHelper tableDescHelper,
                                     Element layerElement,
                                     QueryParams qp,
                                     CoordSys requestedCoordSys,
                                     SpatialConditions[] spatialConditions,
                                     AttributeConditions[] attributeConditions,
                                     String[] reqColumns) throws Exception
    {
        FeatureSet resultFeatureSet = null;

        switch (queryType)
        {
            case QUERY_BY_RECT:
                DoubleRect rect = (DoubleRect) spatialConditions[0].getSearchGeom();
                resultFeatureSet = mapLayerDataProvider.queryInRect(
                		tableDescHelper,
                		reqColumns,
                		requestedCoordSys,
                        rect,
                        qp);
                break;

            case QUERY_AT_POINT:
                DoublePoint doublePoint = (DoublePoint) spatialConditions[0].getSearchGeom();
                resultFeatureSet = mapLayerDataProvider.queryAtPoint(
                		tableDescHelper,
                		reqColumns,
                		spatialConditions[0].getSearchGeomCoordSys(),
                        doublePoint,
                        requestedCoordSys,
                        qp);
                break;

            case QUERY_BY_ATTR:
                String columnName = attributeConditions[0].getColumnName();
                // Passes a new Attribute built from the first condition's value together with its
                // column name.
                resultFeatureSet = mapLayerDataProvider.queryByAttribute(
                		tableDescHelper,
                		reqColumns,
                		requestedCoordSys,
                        new Attribute(attributeConditions[0].getAttribute()),
                        columnName,
                        qp);
                break;
                
            case QUERY_BY_ATTRIBUTES:
                ArrayList columnList = new ArrayList();
                ArrayList operatorList = new ArrayList();
                ArrayList attributeList = new ArrayList();

                getQueryByAttributesParameters(attributeConditions,
                                               columnList,
                                               operatorList,
                                               attributeList);

                List columnNames;
                // queryByAttributes receives an empty list rather than null when no real columns
                // were requested.
                if (reqColumns == null)
                {
                    columnNames = new ArrayList();
                }
                else
                {
                    columnNames = Arrays.asList(reqColumns);
                }
                
                resultFeatureSet = mapLayerDataProvider.queryByAttributes(
                		tableDescHelper,
                        requestedCoordSys,
                        columnNames,
                        columnList,
                        operatorList,
                        attributeList,
                        qp);
                break;

            case QUERY_BY_PKEY:
            	// Keys are grouped from the flat conditions before the key column names are taken
            	// from RequiredColumns with the same dimension.
            	PrimaryKey[] primaryKeys = getRequestedPrimaryKeys(attributeConditions);
            	String[] keyNames = getPrimaryKeyColumns (layerElement.getChild("RequiredColumns"),
                                                          attributeConditions[0].getDimension());

            	// modify the Table Descriptor so that the Db column names match the param name for id column names
            	if (keyNames != null && tableDescHelper instanceof TableDescHelperImpl)
            	{
            		((TableDescHelperImpl)tableDescHelper).getParamList().put("idcolumns",new ParamArray(keyNames));
            	}
            	// When key names were found and the helper is a TableDescHelperImpl, its idcolumns
            	// parameter now holds those names, so the key values match the requested columns.
            	resultFeatureSet = mapLayerDataProvider.queryByPrimaryKey(
            			                                                  tableDescHelper,
                                                                          reqColumns,
                                                                          requestedCoordSys,
                                                                          primaryKeys,
                                                                          qp);
                break;

            case QUERY_BY_REGION:
                VectorGeometry geom = (VectorGeometry) spatialConditions[0].getSearchGeom();
                resultFeatureSet = mapLayerDataProvider.queryInRegion(
                		tableDescHelper,
                		reqColumns,
                		requestedCoordSys,
                		geom,
                        qp);
                break;

            case QUERY_ALL:
                resultFeatureSet = mapLayerDataProvider.queryAll(
                		tableDescHelper,
                		reqColumns,
                		requestedCoordSys,
                        qp);
                break;
        }
        return resultFeatureSet;
    }
    
    /**
     * Keeps only features whose values match the paired column and value lists, layered over the
     * spatial query's result.
     */
    private FeatureSet createFilteredFeatureSet(FeatureSet resultFeatureSet, List queryColumnList, List queryValueList) throws Exception {
    	return new FilteredFeatureSet(resultFeatureSet, queryColumnList, queryValueList);
    }
}
