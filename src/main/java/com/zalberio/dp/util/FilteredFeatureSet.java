package com.zalberio.dp.util;

import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class filters geo-featuresets. The purpose of
 * this class is to return only those features of the FeatureSet whose values match the
 * values given
 */
public class FilteredFeatureSet implements FeatureSet {
	
	/** FeatureSet instance */
    private FeatureSet m_geofs;
    /** cosumer specified mappable attribute names */
    private List m_colnamelist;
    /** cosumer specified mappable atrribute values */
    private List m_queryvaluelist;
    
    /**
     * Constructor
     * @param fs
     * @param attributeNames
     * @param attributeValues
     */
    public FilteredFeatureSet( FeatureSet fs, List attributeNames, List attributeValues )
    {
    	// References are kept, not copied, so later changes to the caller's lists change the
    	// filter. With more than one name, each value must be an AttTuple; with one name, a
    	// String.
    	m_geofs = fs;
    	m_colnamelist = attributeNames;
    	m_queryvaluelist = attributeValues;
    }
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#dispose()
	 */
	public void dispose() throws Exception {
		m_geofs.dispose();
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getNextFeature()
	 */
	public Feature getNextFeature() throws Exception
    {
        //find the hits by searching the attributes for each feature
        String colname = null, queryvalue = null;
        Feature feature = null;
        // At least one attribute name is required, since get(0) below needs a first element.
        if ( m_colnamelist.size() > 1)
        	feature = returnFeatureForAttributes();
        else
        {
        	colname = (String) m_colnamelist.get(0);
            queryvalue = (String) m_queryvaluelist.get(0);
        	// Only the first name and value are used here; any further entries in the value list
        	// are ignored.
        	feature = returnFeatureForAttribute(colname, queryvalue);
        }
		return feature;
    }
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getRendition()
	 */
	public Rendition getRendition() throws Exception {
		return m_geofs.getRendition();
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getTableInfo()
	 */
	public TableInfo getTableInfo() throws Exception {
		return m_geofs.getTableInfo();
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#isRewindable()
	 */
	public boolean isRewindable() {
		return m_geofs.isRewindable();
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#rewind()
	 */
	public void rewind() throws Exception {
		m_geofs.rewind();
	}
	
	/**
	 * Reads forward from the wrapped set's current position and returns the first feature whose
	 * attribute text equals queryvalue, or null once the set is exhausted. Skipped features are
	 * consumed until rewind().
	 */
	private Feature returnFeatureForAttribute(String colname, String queryvalue) throws Exception{
		
		Feature feature = m_geofs.getNextFeature();

		TableInfo infoTable = m_geofs.getTableInfo();
		
		int colidx = infoTable.getColumnIndex(colname);
	        
		while(feature != null){
			// Compares the attribute's string form with an exact, case-sensitive match.
			if(feature.getAttribute(colidx).toString().equals(queryvalue)){
				break;
			}else{
				feature = m_geofs.getNextFeature();
			}
		}
		return feature;
	}
	
	/**
	 * Returns the first remaining feature whose values for all listed columns equal one of the
	 * query tuples, or null at the end of the set.
	 */
	private Feature returnFeatureForAttributes() throws Exception{
		
		Feature feature = null;
		 TableInfo infoTable = m_geofs.getTableInfo();
		int colcount = m_colnamelist.size(); 
	 	int valuecount = m_queryvaluelist.size();
	 	int searchcount = 0;
		boolean found = false;
		List searchlist = new ArrayList();
		for(int i=0;i<valuecount;i++){
			AttTuple at = (AttTuple)m_queryvaluelist.get(i);
			searchlist.add(new FilterTuple(this, at) );
		}
			
		FilterTuple comparisonTuple = null;
		while(!found){ 
			if ((feature = m_geofs.getNextFeature()) != null){
	        // retrieve feature attributes
				if(searchcount < colcount){
					 comparisonTuple = new FilterTuple(this);
					// Values are collected in column-list order, so each query tuple must list its
					// values in that same order.
					for (Iterator iterator = m_colnamelist.iterator(); iterator.hasNext();) {
						Object o = iterator.next();
						 comparisonTuple.add(feature.getAttribute(infoTable.getColumnIndex(o.toString())));
					}
				}
				 // contains() calls the new tuple's equals() against each query tuple, so the
				 // element-wise comparison below decides a match.
				 if(searchlist.contains(comparisonTuple)){
					 found = true;
				 }
			 
			}else{
		     	 break;
		     }
		}
		 return feature;
	}
	
	 /**
	  * AttTuple subclass whose equality is element-wise, so tuples built from a feature can be
	  * looked up in a plain list.
	  */
	 static class FilterTuple extends AttTuple{
		 private final FilteredFeatureSet owner;
		    public FilterTuple(FilteredFeatureSet owner){
		        this.owner = owner; // make sure it has an outer this     
		    }
		    
		    /**
		     * Copies every value of attTuple into this tuple.
		     */
		    public FilterTuple(FilteredFeatureSet owner,AttTuple attTuple){
		        this.owner = owner; // make sure it has an outer this 
		        for(int i =0;i<attTuple.size();i++)
		        	this.add(attTuple.get(i));
		    }
		    /**
		     * Equal only to another FilterTuple of the same size whose elements are pairwise
		     * equal in order.
		     */
		    public boolean equals(Object other){
		  boolean equal = false;
		    	if(other instanceof FilterTuple ){
					 FilterTuple otherFT = (FilterTuple)other;
					 if(this.size() == otherFT.size()){
						equal = true; 
						for(int i=0;i<this.size();i++){
							if(!this.get(i).equals(otherFT.get(i))){
								equal = false;
								break;
							}
						}
					  }
					}
		    	return equal;
		    }
	}
	
}
