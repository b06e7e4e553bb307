package com.brabelia.metabase.repository.internal.message;

import com.brabelia.metabase.repository.results.RepositoryResult;

/**
 * The answer of the directory service to a request: the command's result, also written as XML
 * (&lt;response code=".." severity=".." message=".."&gt;&lt;responseEntry&gt;&lt;entryID&gt;,
 * &lt;entryPath&gt;, &lt;entryName&gt;, &lt;entryVersion&gt;, &lt;parentID&gt;, &lt;itemType&gt;).
 */
public class ResponseMessage extends AbstractMessage {

    private static final long serialVersionUID = 1L;

    private final RepositoryResult result;

    public ResponseMessage(RepositoryResult result) {
        this.result = result;
    }

    public RepositoryResult getResult() {
        return result;
    }

    /**
     * Needs a result whose status is not null. Code and severity are numbers and go unescaped; the
     * message is escaped.
     */
    public String getXmlMessageString() {
        StringBuffer xml = new StringBuffer("<response code=\"").append(result.getStatus().getCode()) //$NON-NLS-1$
            .append("\" severity=\"").append(result.getStatus().getSeverity()) //$NON-NLS-1$
            .append("\" message=\"").append(MessageUtil.escape(result.getStatus().getMessage())).append("\"><responseEntry>"); //$NON-NLS-1$ //$NON-NLS-2$
        element(xml, "entryID", result.getID()); //$NON-NLS-1$
        element(xml, "entryPath", result.getPath()); //$NON-NLS-1$
        element(xml, "entryName", result.getName()); //$NON-NLS-1$
        element(xml, "entryVersion", result.getVersion()); //$NON-NLS-1$
        element(xml, "parentID", result.getParentId()); //$NON-NLS-1$
        element(xml, "itemType", result.getItemType()); //$NON-NLS-1$
        return xml.append("</responseEntry></response>").toString(); //$NON-NLS-1$
    }

    /**
     * A null value writes no element at all, so a reader treats a missing element as null. Values
     * are written through toString and escaped.
     */
    private static void element(StringBuffer xml, String name, Object value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(MessageUtil.escape(value.toString())).append("</").append(name).append('>'); //$NON-NLS-1$
        }
    }
}
