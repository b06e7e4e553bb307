package com.brabelia.metamodels.db.model.processing;

import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One element of a model that is an instance of a metaclass: its ID data and feature values,
 * which become a row of the metaclass's detail table (ID data, one column per feature, TXN_ID).
 */
class MetaclassInstance {

    private final List idData;
    private final String metaclassURI;
    private final String statement;
    private final ObjectToDBMappingHelper mapping;
    private final MetabaseRepositoryShredderComponentRequest request;
    private final Map featureValues = new HashMap();
    private final Map referencePositions = new HashMap();

    MetaclassInstance(List idData, String metaclassURI, String statement, ObjectToDBMappingHelper mapping, long metaclassID,
                      MetabaseRepositoryShredderComponentRequest request) {
        this.idData = idData;
        this.metaclassURI = metaclassURI;
        this.statement = statement;
        this.mapping = mapping;
        this.request = request;
    }

    String getStatement() {
        return statement;
    }

    String getMetaclassURI() {
        return metaclassURI;
    }

    List getIDData() {
        return idData;
    }

    /**
     * Sets a feature's value; a feature given several values keeps them space separated.
     */
    void setFeatureValue(String featureURI, Object value) {
        String text = value == null ? null : value.toString();
        String old = (String)featureValues.get(featureURI);
        // Distinct values pile up with spaces: "a" then "b" gives "a b". The same value twice
        // stays "a". A null value replaces whatever was there.
        if (old != null && text != null && !old.equals(text)) {
            text = old + ' ' + text;
        }
        featureValues.put(featureURI, text);
    }

    /**
     * @return the position of the next value of a reference feature: 0, 1, ...
     */
    int getReferenceTypeFeaturePosition(Long featureID) {
        Integer next = (Integer)referencePositions.get(featureID);
        // The first call for a feature returns 0, the next 1, and so on, counted per feature ID.
        int position = next == null ? 0 : next.intValue();
        referencePositions.put(featureID, Integer.valueOf(position + 1));
        return position;
    }

    List getInsertData() {
        List data = new ArrayList(idData);
        // The columns follow the mapping's feature order; a feature never set inserts null.
        for (Iterator iter = mapping.getFeatureURIsForMetaclassURI(metaclassURI).iterator(); iter.hasNext();) {
            data.add(featureValues.get(iter.next()));
        }
        // The transaction ID is read when the row is built, not when this instance was made.
        data.add(Long.valueOf(request.getTransactionID()));
        return data;
    }

    int[] getSQLTypesForValues() {
        int features = mapping.getFeatureURIsForMetaclassURI(metaclassURI).size();
        // One slot per ID entry, one per feature, and one for TXN_ID. With 4 ID entries and 3
        // features that is 8 slots.
        int[] types = new int[idData.size() + features + 1];
        for (int i = 0; i < types.length; i++) {
            types[i] = Types.VARCHAR;
        }
        // Slots 1 and 2 are the UUID parts and the last is the transaction ID; the rest are
        // VARCHAR. Needs at least three slots.
        types[1] = Types.BIGINT;
        types[2] = Types.BIGINT;
        types[types.length - 1] = Types.BIGINT;
        return types;
    }
}
