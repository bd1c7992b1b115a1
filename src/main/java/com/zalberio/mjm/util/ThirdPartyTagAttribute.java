/*
 * Gives a tag attribute its value type from a partner class's public setter, then sets its value
 * from the optional value element's "value" attribute text.
 */
package com.zalberio.mjm.util;

import java.lang.reflect.Method;

import org.jdom.Element;

public class ThirdPartyTagAttribute extends TagAttribute {

	private final static String VALUE_ATTR = "value";

	public ThirdPartyTagAttribute(Element attrElem, Element valueElem, Class partnerClass) throws Exception {
		super(attrElem);

		getTypeForAttribute( partnerClass );

		if( valueElem != null ) {
			// this trusts the partner to do the right thing and basically have the get/set values as a text string.
			String value = valueElem.getAttributeValue( VALUE_ATTR );
			this.setValueFromString( value );
		}
	}

	private void getTypeForAttribute( Class partnerClass ) throws Exception {
		Method setMethod;
		Method []methods = partnerClass.getMethods();
		for( int i = 0; i < methods.length; i++ ) {
			setMethod = methods[i];
			String methodName = setMethod.getName();
			// The first name match in getMethods order decides, ignoring case; a match with other
			// than one parameter throws, and no match leaves m_type unchanged.
			if( methodName.equalsIgnoreCase( "set" + this.getName() ) ) {
				Class []params = setMethod.getParameterTypes();
				if( params.length == 1 ) {
					m_type = params[0];
				} else {
					throw new Exception( "can't find set" + this.getName() + "(<param>) method in " + partnerClass.getName() );
				}
				break;
			}
		}
	}


}
