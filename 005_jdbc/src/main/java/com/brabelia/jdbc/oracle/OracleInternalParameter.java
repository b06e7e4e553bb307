package com.brabelia.jdbc.oracle;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseParameter;
import com.brabelia.jdbc.oracle.net8.OracleDataConsumer;
import com.brabelia.jdbc.oracle.net8.OracleDataProvider;
import com.brabelia.util.UtilDebug;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.sql.SQLException;

/**
 * This class is for internal use in oracle only. This class is really just a struct that holds
 * all the necessary information about a given parameter, including information on the datatype
 * and its value.
 */
public class OracleInternalParameter {

	private static String footprint = "$Revision:   1.9.1.2  $"; //$NON-NLS-1$

	// The bind datatype as determined by the database.
	public int m_nativeBindType;

	// More datatype information.
	public int m_precision;
	public int m_scale;
	public long m_maxlen;
	public int m_direction = IN;

	// For the actual type of this parameter.
	private int m_actualDirection = UNKNOWN;

	// Character set information.
	public int m_charSetId;
	public int m_charSetForm;

	// The transliterator for dealing with the value. This transliterator represents the
	// desired transformations on the data to be done before sending it to the server.
	public UtilTransliterator m_transliterator;

	// The actual parameter data to be sent up to the server.
	public byte[] m_nativeDataIn;
	public int m_nativeDataInLength;
	public int m_nativeDataInOffset;

	// The data returned by the server for OUT and INOUT parameters, one entry per output value.
	private byte[][] m_nativeDataOut;
	private int[] m_nativeDataOutLength;
	private int m_numOutputValues = 0;

	public BaseParameter m_baseParameter;
    public BaseColumn[] m_columnDescriptions;
	
	// Whether or not the data is in or out.
	public static final byte IN = 01 << 5;
	public static final byte OUT = 01 << 4;
	public static final byte UNKNOWN = -1;

	/**
	 * Set the general information for this parameter.
	 */
	public void setInfo(int bindType, int prec, int scale, int maxlen, int charSetId, int charSetForm, UtilTransliterator transliterator) {

		m_nativeBindType = bindType;
		m_precision = prec;
		m_scale = scale;
		m_maxlen = maxlen;
		m_charSetId = charSetId;
		m_charSetForm = charSetForm;
		m_transliterator = transliterator;
		m_baseParameter = null;
		m_actualDirection = UNKNOWN;
	}

	public boolean isActualOutputParam() {

		// Until setActualDirection is called, the declared direction decides; setInfo resets the
		// actual direction to UNKNOWN, so a reused parameter falls back to m_direction.
		if (m_actualDirection == UNKNOWN) {
			return ((m_direction & OUT) != 0);
		}

		// UNKNOWN is -1, all bits set, so the OUT bit test is only reached once a real direction
		// has been set.
		return ((m_actualDirection & OUT) != 0);
	}

	public void setActualDirection(int direction) {

		m_actualDirection = direction;
	}

	/**
	 * Do whatever we can to get rid of the value that's within this parameter. Presently,
	 * this should be done when re-executing a query. We need to be ready to accept new
	 * output values.
	 */
	public void nullifyOutputValue() {
		// Instead of setting the elements in the arrays to null, save memory by just pretending
		// that we have no values.
		m_numOutputValues = 0;
	}

	/**
	 * Copy the given parameter's type, character set, direction and base parameter into this parameter.
	 */
	public void copy(OracleInternalParameter param) {
		m_nativeBindType = param.m_nativeBindType;

		// More datatype information.
		m_precision = param.m_precision;
		m_scale = param.m_scale;
		m_maxlen = param.m_maxlen;

		// Character set information.
		m_charSetId = param.m_charSetId;
		m_charSetForm = param.m_charSetForm;

		// The transliterator for dealing with the value.
		m_transliterator = param.m_transliterator;

		// Whether the parameter is in or out or inout
		m_direction = param.m_direction;
		m_actualDirection = param.m_actualDirection;

		m_baseParameter = param.m_baseParameter;
		
	}
	
	// This will return the single output value only if there is just a single output value associated w/ this parameter.
	public byte[] getSingleOutputValue(BaseExceptions exceptions) throws SQLException {
		if (m_numOutputValues != 1)
			throw exceptions.getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES);

		return m_nativeDataOut[0];
	}

	// This will return the length of the single output value only if there is just
	// a single output value associated w/ this parameter.
	public int getSingleOutputValueLength(BaseExceptions exceptions) throws SQLException {
		if (m_numOutputValues != 1)
			throw exceptions.getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES);

		return m_nativeDataOutLength[0];
	}

	public byte[] getOutputValue(int colIndex, BaseExceptions exceptions) throws SQLException {
		if (colIndex >= m_numOutputValues)
			throw exceptions.getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES);

		return m_nativeDataOut[colIndex];
	}

	public int getOutputValueLength(int colIndex, BaseExceptions exceptions) throws SQLException {
		if (colIndex >= m_numOutputValues)
			throw exceptions.getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES);

		return m_nativeDataOutLength[colIndex];
	}

	public byte[][] getAllOutputValues() {
		return m_nativeDataOut;
	}

	public int getNumOutputValues() {
		if (m_numOutputValues == 1) {
			// A single output slot whose value came back as a database null counts as no output
			// values.
			return m_nativeDataOut[0] == null ? 0 : 1;
		}

		return m_numOutputValues;
	}

	/**
	 * Make sure that the parameter's data buffer is of a specific size. If it is not, then
	 * re-allocate it.
	 */
	public void setupNativeDataInBuffer(int newlen) {
		// The buffer only grows, never shrinks, so its length can exceed the data; callers track
		// the real size in m_nativeDataInLength and m_nativeDataInOffset.
		if (m_nativeDataIn == null || newlen > m_nativeDataIn.length) {
			m_nativeDataIn = new byte[newlen];
		}
	}

	/**
	 * Read the data for an output parameter, allocating one byte array slot per
	 * output value.
	 */
	public void readData(int numRecords, OracleDataProvider dp) throws UtilException, SQLException {

		byte[] nativeData = null;
		
		// Output arrays are reallocated on every read, so arrays returned earlier by
		// getAllOutputValues keep the old values.
		m_nativeDataOut = new byte[numRecords][];
		m_nativeDataOutLength = new int[numRecords];
		m_numOutputValues = numRecords;

		switch (m_nativeBindType) {
			case 1:
			case 2:
			case 6:
			case 8:
			case 11:
			case 12:
			case 23:
			case 24:
			case 96:
			case 100:
			case 101:
			case 102:
			case 104:
			case 180:
			case 181:
			case 208:
			case 231:
				for (int i = 0; i < numRecords; i++) {
					nativeData = dp.readCLR(4000);

					// If there is a null indicator in the incoming data, then set the OUT data element
					// to null.
					if (dp.readB2() == 0) {
						m_nativeDataOut[i] = nativeData;
						m_nativeDataOutLength[i] = nativeData.length;
					} else {
						m_nativeDataOut[i] = null;
					}
				}
				break;
			case 112:
			case 113:
			case 114:
				// LOB values are preceded by a length; a zero length means no locator data.
				for (int i = 0; i < numRecords; i++) {
					// The four-byte length is only tested for zero; the read itself is bounded by
					// m_maxlen, not by this length.
					if (dp.readB4() != 0)
						nativeData = dp.readCLR((int) m_maxlen);
					else
						nativeData = null;

					// When the length was zero and the indicator is also zero, nativeData is null
					// and the length lookup throws.
					if (dp.readB2() == 0) {
						m_nativeDataOut[i] = nativeData;
						m_nativeDataOutLength[i] = nativeData.length;
					} else {
						m_nativeDataOut[i] = null;
					}
				}
				break;
			default:
				UtilDebug.assert_("Unexpected output parameter type", false); //$NON-NLS-1$
				break;
		}
	}

	/**
	 * Write a single parameter's value to the stream.
	 */
	public void writeData(OracleDataConsumer dc) throws UtilException {

		try {
			switch (m_nativeBindType) {

				case 1:
				case 8:
					// A bound base parameter takes precedence over m_nativeDataIn and is streamed
					// through the transliterator in chunks.
					if (m_baseParameter != null)
						dc.writeCLR(m_baseParameter.getCharacterStreamReader(-1, m_baseParameter.connection, m_baseParameter.connection.getExceptions()), m_transliterator); //send over data in chunks
					else if (m_nativeDataIn == null) { //handles cases where we will just say length = 0
						// A single zero byte stands for a zero length value on the wire.
						dc.writeByte((byte) 0);
						break;
					} else {
						dc.writeCLR(m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					}
					
					break;

				case 23:
				case 24:
					// Binary streams are sent without a transliterator, unlike the character case
					// above.
					if (m_baseParameter != null)
						dc.writeCLR(m_baseParameter.getBinaryStream(-1, m_baseParameter.connection, m_baseParameter.connection.getExceptions())); //send over data in chunks
					else if (m_nativeDataIn == null) { //handles cases where we will just say length = 0
						dc.writeByte((byte) 0);
						break;
					} else {
						dc.writeCLR(m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					}
					
					break;

				case 6:
				case 12:
				case 96:
				case 100:
				case 101:
				case 102:
				case 180:
				case 181:
				case 231:
					if (m_nativeDataIn == null) { //handles cases where we will just say length = 0
						dc.writeByte((byte) 0);
						break;
					} else {
						dc.writeCLR(m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					}
					break;

				case 112:
				case 113:
					// The maximum length is written before the value, even when the value itself
					// is sent as zero length.
					dc.writeB4(m_maxlen);
					
					if (m_nativeDataIn == null) { //handles cases where we will just say length = 0
						dc.writeByte((byte) 0);
						break;
					} else {
						dc.writeCLR(m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					}
					break;

				default:
					UtilDebug.assert_("Unexpected data type", false); //$NON-NLS-1$
					break;
			}
		} catch (Exception e) {
			// Any failure, including from the stream readers, is replaced by this code and the
			// cause is discarded.
			throw new UtilException(1030);
		}
	}
}
