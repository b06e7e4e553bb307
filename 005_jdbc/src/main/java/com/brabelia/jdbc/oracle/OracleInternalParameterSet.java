package com.brabelia.jdbc.oracle;

/**
 * Acts like are array of parameters.  Keeps track of the number of parameters used for this array so that we don't
 * need to create parameters each time we want to add a parameter.  When we clear the array we just set the number of params
 * to 0 rather than making them all null.
 */
public class OracleInternalParameterSet {

	private static String footprint = "$Revision:   1.4.1.0  $"; //$NON-NLS-1$

	//this is the array of parameters.  The user should NOT access this and set params in this array directly.  It should
	//instead use the methods provided in this class -- getAvailableParameter() and growParamArray()
	public OracleInternalParameter[] paramSet = null;
	/**
	 * Count of slots handed out since the last reset; slots beyond it keep their objects for
	 * reuse.
	 */
	private int m_numParams;
	private int m_maxParamNum;
	
	//amount you want the array to grow by
	static final int PARAM_ELEMENT_GROWTH_SIZE = 5;

	/**
	 * Reset doesn't make any params null in paramSet -- it just sets the number of params to 0
	 */
	public void reset() {
		m_numParams = 0;
	}

	/**
	 * @return A parameter that is available to use
	 */
	public OracleInternalParameter getAvailableParameter() {
		OracleInternalParameter param;
		
		// On first use no object exists to reuse, so a new one fills slot 0.
		if (paramSet == null) {
			paramSet= new OracleInternalParameter[PARAM_ELEMENT_GROWTH_SIZE];
			param = new OracleInternalParameter();
		}
		else {
			// Growing adds PARAM_ELEMENT_GROWTH_SIZE slots; for example 5 slots in use gives a new
			// array of 10.
			if ( m_numParams >= paramSet.length ) {
				growParamArray();
				param = new OracleInternalParameter();
			}
			else {
				param = paramSet[m_numParams];
				if (param == null)
					param = new OracleInternalParameter();
				
				// Reused objects keep their other fields; only the base parameter link is cleared
				// here, so callers must call setInfo or copy.
				param.m_baseParameter = null;
			}		
		}
		
		paramSet[m_numParams++] = param;
		
		return param;
	}
	
	public boolean isEmpty() {
		
		if (paramSet == null || m_numParams == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Grow the paramSet 
	 */
	public void growParamArray() {
		if (paramSet == null)
			paramSet = new OracleInternalParameter[PARAM_ELEMENT_GROWTH_SIZE];
		else {		
			// Allocate an array that is larger than the current array of elements.
			OracleInternalParameter[] newParamSet = new OracleInternalParameter[PARAM_ELEMENT_GROWTH_SIZE + paramSet.length];

			// Copy the old array's values into the new array.
			for (int ndx = 0; ndx < paramSet.length; ndx++) {
				newParamSet[ndx] = paramSet[ndx];
			}
		
			paramSet = newParamSet;
		}
	}

	/**
	 * @return Number of parameters in use in paramSet
	 */
	public int getNumParams() {
		// Guards against a nonzero count being reported before any array exists.
		if (paramSet == null)
			return 0;
			
		return m_numParams;
	}
	
}
