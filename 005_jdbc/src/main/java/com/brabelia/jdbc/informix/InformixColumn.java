/*
 * Describes one Informix column and works out its JDBC type details. readColumnInfo or
 * readFParamColumnInfo first pull a raw descriptor from the SQLI reader. analyzeTypeInfo then
 * turns the native type code, extId and qualifier into the JDBC type, type name, precision, scale,
 * display size and flags inherited from BaseColumn. buildTypeInfo is a second way in: it parses a
 * textual type such as "decimal(10,2)" into the same nativeType, extId and qualifier, then calls
 * analyzeTypeInfo. extractColumnName reads the name out of a shared header byte array at the
 * offset that readColumnInfo recorded. The public data and baseDataType fields hold the column's
 * value, which InformixColumns sets and reads back.
 */
package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilDebug;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * An <code>InformixColumn</code> is an implementation of <code>BaseColumn</code>
 * which represents a column within a <code>InformixResultSet</code>.
 */
public class InformixColumn extends BaseColumn {
    private static String footprint = "$Revision:   3.8.1.2  $";


    /**
     * Value held for this column; InformixColumns stores it together with baseDataType and casts
     * it back on read, so its getString needs a String here and its getInt parses this object's
     * toString.
     */
    public Object data;

    /**
     * Replaced by a new BaseData on each readColumnInfo or readFParamColumnInfo call, built from
     * the communication's connection.
     */
    public BaseData baseData;

    /**
     * Informix type code as read, masked to its low byte; analyzeTypeInfo may rewrite it, e.g. 41
     * with extId 10 becomes 44 and 40 with extId 1 becomes 43.
     */
    public int nativeType;
    
    /**
     * Meaning depends on nativeType: the length for char and varchar types, precision in the high
     * byte and scale in the low byte for decimal and money, and a packed unit range for datetime.
     */
    public int qualifier;
    
    /**
     * Consulted only for native types 40 and 41, where it selects lvarchar, boolean, blob or clob.
     */
    public int extId;
    
    public String typeOwner;

    public int byValue;
    
    public int alignment;
    
    public int sourceType;

    /**
     * Start of this column's name inside the header array given to extractColumnName.
     */
    public int columnNameOffset;

    public int dataOffset;

    /**
     * Filled only by readFParamColumnInfo; readColumnInfo leaves it untouched.
     */
    public int length;

    public boolean allowRandomAccess = true;

    /**
     * Copied from the communication by both read methods; analyzeTypeInfo uses it to build the
     * unsupported-type error for interval columns.
     */
    BaseExceptions exceptions;

    /**
     * <p>Reads the general column information and assigns the corresponding
     * fields.
     * 
     * <p>Informix returns the following column information:
     * Column Name Offset (SMALL)
     * Data Offset (INT)
     * Native Data Type (SMALL)
     * ExtId (INT)
     * Type Owner (VSTRING)
     * Type (VSTRING)
     * By Value (SMALL)
     * Alignment (SMALL)
     * Source Type (INT)
     * Qualifier (INT)
     * 
     * <p>Note that this information does not include the length.
     * @param comm the <code>InformixSQLICommunication</code> object used to read
     * the response
     */
    public void readColumnInfo(InformixSQLICommunication comm) throws UtilException {
        // The reads below follow the field order in the description above, each taking the next
        // value from this reader, so moving one would shift every later field.
        UtilByteOrderedDataReader reader = comm.getReader();

        columnNameOffset = reader.readInt16();

        dataOffset = reader.readInt32();

        nativeType = reader.readInt16();
        // Only the low byte is kept, so a read value of 0x0105 becomes 5 before analyzeTypeInfo
        // switches on it.
        nativeType &= 0x00FF;

        extId = reader.readInt32();
        
        typeOwner = comm.readString();

        typeName = comm.readString();

        byValue = reader.readInt16();
        
        alignment = reader.readInt16();
        
        sourceType = reader.readInt32();
        
        qualifier = reader.readInt32();

        // Each call starts a fresh BaseData bound to the communication's connection.
        baseData = new BaseData(null, comm.getImplConnection().connection);

        // Kept so analyzeTypeInfo can raise errors without being handed the communication object.
        exceptions = comm.exceptions;
    }

    /**
     * <p>Reads the general column information and assigns the corresponding
     * fields.
     * 
     * <p>Informix returns the following column information:
     * Null indicator (CHAR)
     * Native Data Type (SMALL)
     * ExtId (INT)
     * Length (INT)
     * Precision (SMALL)
     * Scale (SMALL)
     * 
     * @param comm the <code>InformixSQLICommunication</code> object used to read
     * the response
     */
    public void readFParamColumnInfo(InformixSQLICommunication comm) throws UtilException {
        // This layout carries no name offset, type name or qualifier; length, precision and scale
        // come straight from the stream instead.
        UtilByteOrderedDataReader reader = comm.getReader();

        // The single byte read here becomes the column's nullability value.
        isNullable = reader.readInt8();

        //Data type
        nativeType = reader.readInt16();
        nativeType &= 0x00FF;
        
        //extended id
        extId = reader.readInt32();

        //Length
        length = reader.readInt32();
        
        //precision
        precision = reader.readInt16();
        
        //scale
        scale = reader.readInt16();

        baseData = new BaseData(null, comm.getImplConnection().connection);

        exceptions = comm.exceptions;
    }

    /**
     * Using the native data type already assigned by
     * <code>readColumnInfo(InformixSQLICommunication)</code>, this method determines
     * the appropriate values for the other fields within <code>BaseColumn</code>.
     */
    public void analyzeTypeInfo() throws SQLException {
        // Stays null unless the datetime case sets it; the shared branch below treats null as
        // interval and throws.
        String lowerKeyword = null;
        // Each case sets the JDBC type and name; fields a case does not touch keep their earlier
        // values, such as precision and scale read by readFParamColumnInfo.
        switch (nativeType) {
            case 0 :
                {
                	typeName = "char";
                    setType(Types.CHAR);

                    // The qualifier is the declared length here, so char(10) gives a display size
                    // and precision of 10.
                    displaySize = qualifier;
                    precision = qualifier;
                    isSigned = false;
                    isCaseSensitive = true;
                    
                    break;
                }
            case 1 :
                {
                	typeName = "smallint";
                    setType(Types.SMALLINT);
                    break;
                }
            case 2 :
                {
                	typeName = "integer";
                    setType(Types.INTEGER);
                    break;
                }
            case 3 :
                {
                	typeName = "float";
                    setType(Types.FLOAT);
                    break;
                }
            case 4 :
                {
                	typeName = "smallfloat";
                    setType(Types.REAL);
                    break;
                }
            case 5 :
                {
                	typeName = "decimal";
                    setType(Types.DECIMAL);
                    
                    // qualifier holds precision in the high byte, scale in the low byte
                    precision = (qualifier >> 8) & 0x00ff;
                    scale = qualifier & 0x00ff;
                    
                    // Example: qualifier 0x0A02 (2562) gives precision 10, scale 2 and a display
                    // size of 13.
                    displaySize = precision+3;

                    break;
                }
            case 6 :
                {
                	typeName = "serial";
                    setType(Types.INTEGER);
                    // Serial columns are flagged auto-increment and read-only.
                    isAutoIncrement = true;
                    isWritable = false;
                    isReadOnly = true;
                    break;
                }
            case 7 :
                {
                	typeName = "date";
                    setType(Types.DATE);
                    isSigned = false;

                    break;
                }
            case 8 :
                {
                	typeName = "money";
                    setType(Types.DECIMAL);

                    precision = (qualifier >> 8) & 0x00ff;
                    scale = qualifier & 0x00ff;
                    // Money shares the decimal qualifier layout and differs only by isCurrency.
                    isCurrency = true;

                    displaySize = precision+3;

                    break;
                }

			case 10 :
				{
					lowerKeyword = "datetime";
				}

			// datetime falls through; interval is not supported
			case 14 :
				{
					if (lowerKeyword == null) {
						String[] params = {"interval"};
						throw exceptions.getException(InformixLocalMessages.UNSUPPORTED_TYPE_WITH_NAME, params);
					}
					// For datetime hour to second the qualifier is 1642 (0x066A), so lower = 106 -
					// 6 = 100 and upper = 106 - 100 = 6.
					int lower = (qualifier & 0x00ff) - (qualifier >> 8);
					int upper = (qualifier & 0x00ff) - lower;
					
					// lower picks the first unit, the TIMESTAMP or TIME type and a starting
					// precision; each case's addition makes upper equal the last-unit code plus 4,
					// so for hour 6 + 8 gives 14.
					switch (lower){
						case -4 :
							setType(Types.TIMESTAMP);
							typeName = lowerKeyword + " year";
							upper += 0;
							precision=25;
							break;
						case 32 :
							setType(Types.TIMESTAMP);
							typeName = lowerKeyword + " month";
							upper += 4;
							precision=20;
							break;
						case 66:
							setType(Types.TIMESTAMP);
							typeName = lowerKeyword + " day";
							upper += 6;
							precision=17;
							break;
						case 100:
							setType(Types.TIME);
							typeName = lowerKeyword + " hour";
							upper += 8;
							precision=14;
							break;
						case 134:
							setType(Types.TIME);
							typeName = lowerKeyword + " minute";
							upper+=10;
							precision=11;
							break;
						case 168:
							setType(Types.TIME);
							typeName = lowerKeyword + " second";
							upper+=12;
							precision=8;
							break;
						case 202:
							setType(Types.TIME);
							typeName = lowerKeyword + " fraction";
							upper+=14;
							precision=5;
							break;
					}
					
					// upper picks the last unit, reduces precision and sets scale to the fraction
					// digits: hour to second ends with precision 14 - 6 = 8, scale 0 and name
					// "datetime hour to second", while qualifier 0x110D gives lower -4, upper 17,
					// precision 23 and scale 3.
					switch (upper) {
						case 4:
							typeName+=" to year";
							precision-=21;
							scale=0;
							break;						
						case 6:
							typeName+=" to month";
							precision-=18;
							scale=0;
							break;
						case 8:
							typeName+=" to day";
							precision-=15;
							scale=0;
							// Only year to day is reported as DATE rather than TIMESTAMP.
							if (lower==-4)
								setType(Types.DATE);
							break;
						case 10:
							typeName+=" to hour";
							precision-=12;
							scale=0;
							break;
						case 12:
							typeName+=" to minute";
							precision-=9;
							scale=0;
							break;
						case 14:
							typeName+=" to second";
							precision-=6;
							scale=0;
							break;
						case 15:
							typeName+=" to fraction(1)";
							precision-=4;
							scale=1;
							break;
						case 16:
							typeName+=" to fraction(2)";
							precision-=3;
							scale=2;
							break;
						case 17:
							typeName+=" to fraction(3)";
							precision-=2;
							scale=3;
							break;
						case 18:
							typeName+=" to fraction(4)";
							precision-=1;
							scale=4;
							break;
						case 19:
							typeName+=" to fraction(5)";
							precision-=0;
							scale=5;
							break;					
					}
							
                    isSigned = false;

                    break;

				}
			case 11 : 
				{
					typeName = "byte";
					setType(Types.LONGVARBINARY);
					// typePredChar marks byte and text as usable in WHERE clauses only with LIKE
					// predicates.
					isSearchable = DatabaseMetaData.typePredChar;
					// With no fixed size, precision and display size are set to Integer.MAX_VALUE.
					precision=Integer.MAX_VALUE;
					displaySize=Integer.MAX_VALUE;
					isSigned=false;
					break;
				}
            case 12 :
                {
                	typeName = "text";
                    setType(Types.LONGVARCHAR);
                    isSearchable = DatabaseMetaData.typePredChar;
                    precision=Integer.MAX_VALUE;
                    displaySize=Integer.MAX_VALUE;
                    isSigned = false;
                    break;
                }
            case 13 :

                {
                    typeName = "varchar";
                    setType(Types.VARCHAR);

                    // Same as char: varchar(30) gives display size and precision 30.
                    displaySize = qualifier;
                    precision = qualifier;
                    isSigned = false;
                    isCaseSensitive = true;
                    
                    break;
                }

		    case 15 :
		        {
		            typeName = "nchar";
		            setType(Types.CHAR);
		        
		            displaySize = qualifier;
		            precision = qualifier;
		            isCaseSensitive = true;
		            isSigned = false;
		            break;
		        }
		        
		    case 16 :
		        {
		            typeName = "nvarchar";
		            setType(Types.VARCHAR);
		        
		            displaySize = qualifier;
		            precision = qualifier;
		            isCaseSensitive = true;
		            isSigned = false;
		            break;
		        }
		        
            case 17 :
                setType(Types.BIGINT);
                // Unlike the other cases, this name is upper case.
                typeName = "INT8";
                break;

            case 18 :
                {
                	typeName = "serial8";
                    setType(Types.BIGINT);
                    isAutoIncrement = true;
                    isWritable = false;
                    isReadOnly = true;
                    break;
                }

			case 40 :
			    // extId 1 is lvarchar
			    if (extId==1) {
			        typeName = "lvarchar";
			        // Code 43 has no case of its own, so a second call on this column reaches the
			        // default branch.
			        nativeType = 43;
			        setType(Types.LONGVARCHAR);
			        displaySize=2048;
			        baseDataType=BaseData.STRING;
			        isSigned = false;
			    }
			    break;
							
			case 41 :
			    // extId 5 is boolean, 10 is blob, 11 is clob
			    if (extId==5) {
					typeName = "boolean";
			        nativeType=45;
					setType(Types.BIT);
					precision = 1;
                	scale = 0;
                	isSigned=false;
				
				}
			    else if (extId==10) {
			        typeName = "blob";
			        nativeType=44;
			        setType(Types.BLOB);
			        precision=Integer.MAX_VALUE;
                    displaySize=Integer.MAX_VALUE;
                    isSigned=false;
			    }
			    else if (extId==11) {
			        typeName = "clob";
			        nativeType=44; 
			        setType(Types.CLOB);
			        precision=Integer.MAX_VALUE;
                    displaySize=Integer.MAX_VALUE;
	                isSigned = false;
			    }
				break;

	            case 45 : 
		            {
			           typeName = "boolean";
		               setType(Types.BIT);
		               precision = 1;
		               scale = 0;
		               isSigned=false;
		               break;
				}
        
            default :
            	// Codes without a case are reported through UtilDebug.assert_ with a false
            	// condition, and no type fields are changed.
            	UtilDebug.assert_("Informix type " + nativeType + " not supported.",false);
        }
    }

    /**
     * Extracts the column name from <code>header</code>.  The name starts at
     * <code>columnNameOffset</code>, which is read in
     * <code>readColumnInfo(InformixSQLICommunication)</code>, and is delimited
     * with the NULL byte.  Names starting with '(' are treated as empty.
     * @param transliterator the <code>UtilTransliterator</code> used to decode the column
     * name
     * @param header the raw bytes containing the column names
     */
    public void extractColumnName(UtilTransliterator transliterator, byte[] header) {
        name = "";
        label = "";

        // If no zero byte follows the offset, nullLoc stays 0 and the length passed to decode is
        // zero or negative.
        int nullLoc = 0;
        for (int i = columnNameOffset; i < header.length; i++) {
            if (header[i] == 0) {
                nullLoc = i;
                break;
            }
        }

        // Any exception from decode is ignored, so name and label keep the empty strings set
        // above.
        try {
            label = name = transliterator.decode(header, columnNameOffset, (nullLoc -
                columnNameOffset));
        } catch (Exception e) {
        }

        // A decoded name such as "(count)" is cleared together with its label.
        if ((name.length() > 0) && (name.charAt(0) == '(')) {
            name = "";
            label = "";
        }
    }

    /**
     * Parses a column type specification and assigns the type information of
     * this column from it.
     * @param fullSpec the type specification, starting with a valid Informix
     * type name
     */
    public void buildTypeInfo(String fullSpec) throws SQLException {
        int i = 0, j = 0, k = 0;
        // Lower-casing lets "DECIMAL(10,2)" and "decimal(10,2)" parse the same way.
        String spec = fullSpec.toLowerCase();

        // note:  for now this does not analyze long/varchar specs
         
        if (spec.startsWith("char") || spec.startsWith("nchar")) {
            // find information for char type; without a length it holds one character
            i = spec.indexOf('(') + 1;
            j = spec.indexOf(')');
            // nchar(20) gives qualifier 20; the text between '(' and ')' must be an integer or
            // parseInt throws.
            qualifier = (j == -1) ? 1 : Integer.parseInt(spec.substring(i, j));
            typeName = spec.startsWith("char") ? "char" : "nchar";
        }
        else if (spec.startsWith("varchar") || spec.startsWith("nvarchar")) {
            // find information for varchar type
            i = spec.indexOf('(');
            j = spec.indexOf(',');
            k = spec.indexOf(')');

            // Only the first number counts: varchar(255,10) gives qualifier 255 and varchar(30)
            // gives 30.
            if (j == -1) {
                qualifier = Integer.parseInt(spec.substring(i+1, k));
            } else {
                qualifier = Integer.parseInt(spec.substring(i+1, j));
            }
            typeName = spec.startsWith("varchar") ? "varchar" : "nvarchar";
        }
        else if (spec.startsWith("decimal")) {
            // find information for decimal type
            i = spec.indexOf('(');
            j = spec.indexOf(',');
            k = spec.indexOf(')');

            precision = 0;
            scale = 0;

            // Without parentheses, precision and scale stay 0 and the qualifier becomes 0.
            if ((i != -1) || (k != -1)) {
                if (j == -1) {
                    precision = Integer.parseInt(spec.substring(i + 1, k));
                } else {
                    precision = Integer.parseInt(spec.substring(i + 1, j));
                    scale = Integer.parseInt(spec.substring(j + 1, k));
                }
            }

            // decimal(10,2) packs to (10 << 8) + 2 = 2562, the layout analyzeTypeInfo unpacks.
            qualifier = (precision << 8) + scale;
            typeName = "decimal";
        } else if (spec.startsWith("references")) {
            // Takes the four characters after the keyword, so "references byte" yields "byte" and
            // "references text" yields "text".
            typeName = spec.substring(10).trim().substring(0, 4);
        }
        else if (spec.startsWith("datetime")) {
            // find the first and last unit, e.g. "datetime year to fraction(3)". Units are coded
            // year 0, month 2 ... second 10, fraction 12; a last unit fraction(n) is 10 + n, and
            // plain fraction is fraction(3). The qualifier packs the digit count and both units,
            // e.g. year to fraction(3) gives 0x110D.
            List units = Arrays.asList(new String[] {"year", "", "month", "", "day", "", "hour", "", "minute", "", "second", "", "fraction"});
            // "datetime hour to second" splits into datetime, hour, to, second, giving i = 6, j =
            // 10 and qualifier ((10 - 6 + 2) << 8) + (6 << 4) + 10 = 1642.
            String[] words = spec.split("[\\s()]+");
            i = units.indexOf(words[1]);
            j = units.indexOf(words[3]);
            if (j == 12) {
                j = (words.length > 4) ? 10 + Integer.parseInt(words[4]) : 13;
            }
            qualifier = ((j - i + (i == 0 ? 4 : 2)) << 8) + (i << 4) + j;
            typeName = "datetime";
        }
        else {
            // the type name is delimited by the first space
            i = spec.indexOf(' ');
            if (i == -1) {
                typeName = spec;
            }
            else {
                // "integer not null" yields "integer".
                typeName = spec.substring(0, i);
            }
        }
        
        // Names outside this list leave nativeType as it was before the call; "int" is accepted as
        // another spelling of integer.
        if (typeName.equals("char")) {
            nativeType = 0;
        }
        else if (typeName.equals("varchar")) {
            nativeType = 13;
        }
        else if (typeName.equals("nchar")) {
            nativeType = 15;            
        }
        else if (typeName.equals("nvarchar")) {
            nativeType = 16;            
        }        
        else if (typeName.equals("smallint")) {
            nativeType = 1;
        }
        else if (typeName.equals("integer")||typeName.equals("int")) {
            nativeType = 2;
        }
        else if (typeName.equals("serial")) {
            nativeType = 6;
        } 
        else if (typeName.equals("int8")) {
            nativeType = 17;
        }
        else if (typeName.equals("serial8")) {
            nativeType = 18;
        }
        else if (typeName.equals("smallfloat")) {
            nativeType = 4;
        }
        else if (typeName.equals("float")) {
            nativeType = 3;
        }
        else if (typeName.equals("decimal")) {
            nativeType = 5;
        }
        else if (typeName.equals("date")) {
            nativeType = 7;
        }
        else if (typeName.equals("datetime")) {
            nativeType = 10;
        }
        else if (typeName.equals("money")) {
            nativeType = 8;
        }
        else if (typeName.equals("text")) {
            nativeType = 12;
        }
        else if (typeName.equals("byte")) {
            nativeType = 11;
        }
        else if (typeName.equals("boolean")) {
            nativeType = 45;
        }
        else if (typeName.equals("clob")) {
            // clob and blob share native type 41 and are told apart by extId, which
            // analyzeTypeInfo reads.
            nativeType = 41;
            extId = 11;
        }
        else if (typeName.equals("blob")) {
            nativeType = 41;
            extId = 10;
        }
        
        // analyzeTypeInfo then replaces typeName with its own spelling, e.g. int becomes integer
        // and int8 becomes INT8.
        analyzeTypeInfo();

    }
}
