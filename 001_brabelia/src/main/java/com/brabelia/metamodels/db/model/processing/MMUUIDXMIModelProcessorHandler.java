package com.brabelia.metamodels.db.model.processing;

import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTarget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The XMI handler of models whose IDs are mmuuids: an ID "mmuuid:..." is the element's DB ID,
 * stored as its two long parts and its string.
 */
public class MMUUIDXMIModelProcessorHandler extends XMIModelProcessorHandler {

    private final MetabaseRepositoryShredderComponentRequest request;

    public MMUUIDXMIModelProcessorHandler(IDGenerator generator, IDHelper helper, ObjectToDBMappingHelper mapping,
                                          MetabaseRepositoryShredderComponentRequest request, StatementTarget target) {
        super(generator, helper, mapping, request, target);
        this.request = request;
    }

    /**
     * @return [logical ID, UUID part 1, UUID part 2, UUID string]; the UUID values are null
     *         when there is no DB ID
     */
    public List getDBIDToInsertDataList(Object dbID, String logicalID) {
        // The list always has four entries, so the column positions stay fixed whether or not
        // there is a DB ID.
        List data = new ArrayList(4);
        data.add(logicalID);
        if (dbID instanceof UUID) {
            // Part 1 at index 1 and part 2 at index 2 are the two slots that MetaclassInstance
            // types as BIGINT.
            data.add(Long.valueOf(UUID.getPart1((UUID)dbID)));
            data.add(Long.valueOf(UUID.getPart2((UUID)dbID)));
            data.add(dbID.toString());
        } else {
            data.add(null);
            data.add(null);
            data.add(null);
        }
        return data;
    }

    public boolean representsADBID(String id) {
        // Only IDs with the UUID.PROTOCOL prefix and a colon count. A bare UUID string or null
        // does not.
        return id != null && id.startsWith(UUID.PROTOCOL + ':');
    }

    public Object getDBIDForString(String id) {
        return UUID.stringToObject(id);
    }

    /**
     * A model that does not parse fails its request with the parser's error.
     */
    public void fatalError(SAXParseException e) throws SAXException {
        // The error is recorded on the request before the rethrow, which stops the parse, so the
        // status is there when the request fails.
        request.addErrorStatus(e.getMessage(), e);
        throw e;
    }
}
