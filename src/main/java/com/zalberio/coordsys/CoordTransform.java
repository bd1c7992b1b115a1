package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transforms points from one coordinate system to another.
 */
public class CoordTransform
{
    private static final CoordinateTransformFactory m_factory =
        new CoordinateTransformFactory();

    private final CoordinateTransform m_transform;

    /**
     * Creates a transform.
     *
     * @param source the system the points are in
     * @param destination the system they are transformed to
     */
    public CoordTransform(CoordSys source, CoordSys destination)
    {
        m_transform = source.equals(destination) ? null
            : m_factory.createTransform(source.getCRS(), destination.getCRS());
    }

    /**
     * Transforms a point from the source to the destination system, in
     * place.
     *
     * @param point the point to transform
     */
    public void forward(DoublePoint point)
    {
        if (m_transform == null)
        {
            return;
        }
        ProjCoordinate out = m_transform.transform(
            new ProjCoordinate(point.x, point.y), new ProjCoordinate());
        point.x = out.x;
        point.y = out.y;
    }
}
