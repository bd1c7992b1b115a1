package com.zalberio.coordsys.io;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.DoublePoint;
import com.zalberio.xml.XMLPersistence;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Transforms every coord of a GML request into the destination coordinate system, rewriting the
 * cloned XML in place. Two parallel stacks hold the active transform and the srsName it came from;
 * push and pop always touch both, so their tops stay paired.
 */
public class CoordTransformRequest implements XMLPersistence {

    // srsName options for incoming transform request
    /**
     * Strict srsName processing - nested geometries may not carry their own srsName
     */
    public static final int SRSNAME_STRICT = 0;
    /**
     * Loose processing; srsNames can change between branches
     */
    public static final int SRSNAME_LAX = 1;
    /**
     * No srsName processing, use coordinate system for entire level
     */
    public static final int SRSNAME_IGNORE = 2;

    public static final String CRSTRANSFORMREQUEST = "CRSTransformRequest";
    //gml geometry elements
    private static final String COORD = "coord";
    private static final String POINT_LC = "point";
    private static final String POINT = "Point";
    private static final String MULTIPOINT = "multipoint";
    private static final String LINESTRING_LC = "linestring";
    private static final String LINESTRING = "LineString";
    private static final String MULTILINESTRING = "multilinestring";
    private static final String POLYGON_LC = "polygon";
    private static final String POLYGON = "Polygon";
    private static final String MULTIPOLYGON = "multipolygon";
    private static final String MULTIGEOMETRY = "multigeometry";
    private static final String LINEARRING_LC = "linearring";
    private static final String BOX = "box";

    //gml element and attribute names
    private static final String COORDINATEREFERENCESYSTEM_LC = "coordinatereferencesystem";
    private static final String COORDINATEREFERENCESYSTEM = "CoordinateReferenceSystem";
    private static final String SRSNAME = "srsName";
    private static final String OUTERBOUNDARYIS = "outerBoundaryIs";
    private static final String INNERBOUNDARYIS = "innerBoundaryIs";
    private static final String LINEARRING = "LinearRing";
    private static final String X = "X";
    private static final String Y = "Y";
    private static final String POINTMEMBER = "pointMember";
    private static final String LINESTRINGMEMBER = "lineStringMember";

    //error messages
    private static final String ILLEGAL_SYNTAX = "Illegal Syntax";

    //               Instance Variables
    // the final target coordinate system - all transforms go here.
    private CoordSys m_destCoordSys;
    // used to build up the transform stack
    private CoordSys m_currentCoordSys;
    // request without the destination coordsys; transformed in place to form the response
    private Element m_requestRoot;
    private CoordTransform m_overrideTransform;
    private Stack m_coordTransformStack = new Stack();
    private Stack m_coordTransformNameStack = new Stack();
    // Destination coordsys srsName - used by all the geometries
    private String m_destSrsName;
    private int m_srsNameLevel;


    public CoordTransformRequest() {
        super();
    }

    public CoordTransformRequest(Element element) throws JDOMException {
        set(element, SRSNAME_IGNORE);
    }

    public CoordTransformRequest(Element e, int srsLevel) throws JDOMException {
        set(e, srsLevel);
    }

    /**
     * Set this request based on the xml in the element
     *
     * @param element
     */
    public void set(Element element) throws JDOMException {
        set(element, SRSNAME_IGNORE);
    }

    /**
     * With no CoordinateReferenceSystem child the object stays unconfigured; process() then fails
     * on the null root and reports a fault. Any failure here is rethrown as a JDOMException
     * carrying only the message.
     */
    public void set(Element element, int srsNameLevel) throws JDOMException {
        this.m_srsNameLevel = srsNameLevel;
        try {
            Element coordsys = element.getChild(COORDINATEREFERENCESYSTEM);
            if (coordsys == null) {
                return;
            }
            m_destCoordSys = CoordSysXMLCreator.createCoordSys(coordsys);
            m_destSrsName = CoordSysXMLCreator.constructSrsName(m_destCoordSys);

            // clone since we will eventually return this after changes
            m_requestRoot = (Element) element.clone();
            //remove since it's destination coordsys
            m_requestRoot.removeChild(COORDINATEREFERENCESYSTEM);
        } catch (Exception e) {
            MXJLog.getLog().error("Error setting up CoordTransformRequest", e);
            throw new JDOMException(e.getMessage());
        }
    }

    public Element toXML() {
        return m_requestRoot;
    }

    /**
     * Process request
     */
    public XMLPersistence process() {
        // This catch turns every failure below, including missing X or Y children, unparsable
        // numbers and STRICT violations, into a CoordTransformFault instead of a partial response.
        try {
            List children = m_requestRoot.getChildren();
            if (children.isEmpty()) {
                return new CoordTransformResponse();
            }
            handleGML(children, 0);
            if (!m_coordTransformStack.empty()) {
                MXJLog.getLog().warn("There are tranforms left over");
            }
            return new CoordTransformResponse(m_requestRoot);
        } catch (Exception e) {
            MXJLog.getLog().error(e.getMessage());
            return new CoordTransformFault(e.getMessage());
        }
    }

    /**
     * Each element pushes one transform before it is handled and pops it afterwards, so an
     * element without srsName uses the transform of the enclosing geometry.
     */
    private void handleGML(List elementList, int level) throws Exception {

        // go through the xml - it could be more than one gml
        Iterator items = elementList.iterator();
        while (items.hasNext()) {
            Element element = (Element) items.next();
            String name = element.getName().toLowerCase();
            String coordSysName = element.getAttributeValue(SRSNAME);
            if (coordSysName == null || coordSysName.length() <= 0) {
                // Every top-level element finds the stack empty, so each must name its coordinate
                // system.
                if (empty()) {
                    throw new Exception("srsName required for root gml");
                }
                // we're below the top level, use previous level
                push((CoordTransform) m_coordTransformStack.peek(),
                     (String) m_coordTransformNameStack.peek());
            } else {
                // level is 0 only for the request's direct children. Any level setting other than
                // SRSNAME_IGNORE builds a new transform from a nested srsName here.
                if (level > 0
                    && m_srsNameLevel == SRSNAME_IGNORE) {
                    // nested srsName is ignored, reuse the enclosing transform
                    push((CoordTransform) m_coordTransformStack.peek(),
                         (String) m_coordTransformNameStack.peek());
                } else {
                    m_currentCoordSys = CoordSysFactory.createCoordSys(coordSysName);
                    push(
                        new CoordTransform(m_currentCoordSys,
                                           m_destCoordSys),
                        coordSysName);
                }
            }

            if (name.equals(POINT_LC)) {
                handleCoord(element, level);
            } else if (name.equals(MULTIPOINT)) {
                // The container is relabelled with the destination name. Members are handled at
                // level+1, so STRICT rejects an srsName on any member.
                element.setAttribute(SRSNAME, m_destSrsName);
                ++level;
                for (Iterator pit = element.getChildren(POINTMEMBER).
                     iterator(); pit.hasNext(); ) {
                    Element pm = (Element) pit.next();
                    Element point = pm.getChild(POINT);
                    handleCoord(point, level);
                }
                --level;
            } else if (name.equals(LINESTRING_LC)) {
                handleCoord(element, level);
            } else if (name.equals(MULTILINESTRING)) {
                element.setAttribute(SRSNAME, m_destSrsName);
                ++level;
                for (Iterator ite = element.getChildren(LINESTRINGMEMBER).
                     iterator(); ite.hasNext(); ) {
                    Element lsm = (Element) ite.next();
                    Element ls = lsm.getChild(LINESTRING);
                    handleCoord(ls, level);
                }
                --level;
            } else if (name.equals(LINEARRING_LC)) {
                handleCoord(element, level);
            } else if (name.equals(POLYGON_LC)) {
                handlePolygon(element, level);
            } else if (name.equals(MULTIPOLYGON)) {
                element.setAttribute(SRSNAME, m_destSrsName);
                ++level;
                for (Iterator itpolygon = element.getChildren().
                     iterator(); itpolygon.hasNext(); ) {
                    Element polygonMember = (Element) itpolygon.next();
                    // Polygon is looked up by its mixed-case element name inside each member; a
                    // member without one passes null and fails in handlePolygon.
                    Element polygon = polygonMember.getChild(POLYGON);
                    handlePolygon(polygon, level);

                }
                --level;
            } else if (name.equals(MULTIGEOMETRY)) {
                element.setAttribute(SRSNAME, m_destSrsName);
                // Each member's children go through the full dispatch again one level down,
                // pushing and popping on the same stacks.
                for (Iterator itmultiGeometry =
                     element.getChildren().
                     iterator(); itmultiGeometry.hasNext(); ) {
                    Element gmember = (Element) itmultiGeometry.next();
                    List gchildren = gmember.getChildren();
                    handleGML(gchildren, level+1);
                }
            } else if (name.equals(BOX)) {
                handleCoord(element, level);

            } else {
                MXJLog.getLog().warn("Unknown Element:" + name);
            }
            // we're done with this element
            pop();
        }

    }

    /**
     * Returns true only in SRSNAME_LAX when the element's srsName differs, ignoring case, from the
     * enclosing one; the caller must then pop once after use. Every non-empty srsName is
     * overwritten with the destination name, so the output names only m_destSrsName.
     */
    private boolean checkSrsName(Element element, int level) throws Exception {
        String coordSysName = element.getAttributeValue(SRSNAME);
        if (coordSysName == null || coordSysName.length() == 0) {
            // use current
            return false;
        } else if (m_srsNameLevel == SRSNAME_LAX) {
            // use current transform and remember - then pop at exit
            element.setAttribute(SRSNAME, m_destSrsName);  // replace the name
            String oldTransformName = (String) m_coordTransformNameStack.peek();
            if (!oldTransformName.equalsIgnoreCase(coordSysName)) {
                CoordSys overrideCoordSys =
                    CoordSysXMLCreator.createCoordSys(coordSysName);
                push(new CoordTransform(overrideCoordSys, m_destCoordSys), coordSysName);
                return true;
            }
        } else if (m_srsNameLevel == SRSNAME_STRICT) {
            if (level > 0) {
                // A nested srsName is rejected in strict mode even if it matches the enclosing
                // one.
                throw new Exception(ILLEGAL_SYNTAX);
            }
            element.setAttribute(SRSNAME, m_destSrsName);  // replace the name
        } else {
            // don't care about the name
            element.setAttribute(SRSNAME, m_destSrsName);  // replace the name
            element.getAttributeValue(SRSNAME);
        }
        return false;
    }

    private void handleCoord(Element element, int level) throws Exception {

        // Popping after the coords are done makes an override apply to this element only.
        boolean needToPopTransformHere = checkSrsName(element, level);
        List coords = element.getChildren(COORD);
        transformCoordValues(coords);
        if (needToPopTransformHere) {
            pop();
        }
    }

    private void handlePolygon(Element element, int level) throws Exception {


        boolean needToPopTransformHere = checkSrsName(element, level);
        // Polygon syntax is more complicated.
        // Only outerBoundaryIs is required.
        // containing ring is `LinearRing`
        // ring is given by point coordinate list.
        ++level;
        Element linearring;
        // outerBoundaryIs is required: without it getChild returns null and the next line throws.
        Element outerBoundaryIs = element.getChild(OUTERBOUNDARYIS);
        linearring = outerBoundaryIs.getChild(LINEARRING);
        handleCoord(linearring, level);
        --level;

        for (Iterator inner = element.getChildren(INNERBOUNDARYIS).iterator(); inner.hasNext(); ) {
            Element innerBoundaryIs = (Element) inner.next();
            ++level;
            linearring = innerBoundaryIs.getChild(LINEARRING);
            handleCoord(linearring, level);
            --level;
        }

        if (needToPopTransformHere) {
            pop();
        }
    }

    /**
     * The actual transform - parses coord XML and sets it back into the same coord
     *
     * @param coords - may contain one or more <coord>
     */
    private void transformCoordValues(List coords) {

        // Read once: the top transform does not change while this element's coords are rewritten.
        CoordTransform ct = (CoordTransform) m_coordTransformStack.peek();

        for (Iterator ci = coords.iterator(); ci.hasNext(); ) {
            Element ce = (Element) ci.next();
            MXJLog.getLog().debug("Old:" + parseCoords(ce).toString());
            // X and Y must both be present and numeric, or parseDouble throws.
            DoublePoint inpoint = parseCoords(ce);
            // transforms the point in place
            ct.forward(inpoint);
            // Double.toString writes full precision, e.g. 1.5 becomes "1.5" and 10000000.0 becomes
            // "1.0E7".
            ce.getChild(X).setText(Double.toString(inpoint.x));
            ce.getChild(Y).setText(Double.toString(inpoint.y));
            MXJLog.getLog().debug("New:" + parseCoords(ce).toString());
        }

    }

    private void push(CoordTransform ct, String srsName) {
        m_coordTransformStack.push(ct);
        m_coordTransformNameStack.push(srsName);
    }

    private void pop() {
        m_coordTransformStack.pop();
        m_coordTransformNameStack.pop();
    }

    private boolean empty() {
        return m_coordTransformStack.empty();
    }

    private DoublePoint parseCoords(Element element) {
        return new DoublePoint(Double.parseDouble(
            element.getChildText(X)),
            Double.parseDouble(
                element.getChildText(Y)));
    }
}
