package com.brabelia.modeler.noplugin.relational.view;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The SQL of each createSql form, word for word, for the class Book of a small library metamodel.
 */
public class EfficientViewSqlGeneratorTest {

    /**
     * The namespace every feature here belongs to; it shows in each WHERE clause.
     */
    private static final String NS = "http://example.com/library"; //$NON-NLS-1$

    /**
     * The FROM part of every feature view; its closing space separates it from the WHERE that
     * follows.
     */
    private static final String JOINS = "FROM FeatureValues AS VALUE JOIN Features ON VALUE.featureId = Features.featureId " //$NON-NLS-1$
                                        + "JOIN Objects ON VALUE.objectId = Objects.id "; //$NON-NLS-1$

    private final EfficientViewSqlGenerator generator = new EfficientViewSqlGenerator();

    /**
     * Names are made singular: class "Books" gives the column "book_Id" and feature "keywords" the
     * column "keyword"; "Categories" gives "category_Id". Only the reference view also carries
     * VALUE.index. For the enumeration, a literal's index in References is its value.
     */
    @Test
    public void linkViewsAndEnumeration() {
        // a many-valued attribute and a many-valued reference each get a view of their own
        assertEquals("SELECT Objects.id AS book_Id, VALUE.stringValue AS keyword " + JOINS //$NON-NLS-1$
                     + "WHERE Features.namespace = '" + NS + "' AND Features.classname = 'Books' AND Features.featureName = 'keywords'", //$NON-NLS-1$ //$NON-NLS-2$
                     generator.createSql(new AttributeFeature(NS, "keywords", 3, "Books", "keywords", AttributeFeature.Type.STRING, null))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("SELECT Objects.id AS book_Id, VALUE.referencedObjectId AS category_Id, VALUE.index AS index " + JOINS //$NON-NLS-1$
                     + "WHERE Features.namespace = '" + NS + "' AND Features.classname = 'Book' AND Features.featureName = 'categories'", //$NON-NLS-1$ //$NON-NLS-2$
                     generator.createSql(new ReferenceFeature(NS, "categories", 4, "Book", "Categories"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("SELECT LITERAL.id AS id, LITERAL.name AS name, References.index AS value FROM Models " //$NON-NLS-1$
                     + "JOIN Objects AS ENUM ON Models.id=ENUM.modelId JOIN ResolvedObjects ON ENUM.id = ResolvedObjects.containerId " //$NON-NLS-1$
                     + "JOIN References ON ResolvedObjects.objectId = References.toId JOIN Objects AS LITERAL ON References.toId = LITERAL.id " //$NON-NLS-1$
                     + "WHERE namespace = '" + NS + "' AND ENUM.name = 'Genre'", //$NON-NLS-1$ //$NON-NLS-2$
                     generator.createSql(new EnumerationInfo(NS, "Genre"))); //$NON-NLS-1$
    }

    @Test
    public void pivotViewOfAClass() {
        // "order" is a reserved word and is quoted; a default value is copied as it is, "$" included;
        // "Title" repeats "title" and adds no column
        String sql = generator.createSql(NS, new String[] {"Book", "Item"}, new String[] {"Book"}, Arrays.asList(new Object[] { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new AttributeFeature(NS, "title", 0, "Book", "title", AttributeFeature.Type.STRING, "$1 \\"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            new AttributeFeature(NS, "order", 1, "Book", "order", AttributeFeature.Type.INT, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new AttributeFeature(NS, "available", 2, "Book", "available", AttributeFeature.Type.BOOLEAN, "1"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            new AttributeFeature(NS, "genre", 3, "Book", "genre", AttributeFeature.Type.ENUM, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new ReferenceFeature(NS, "library", 4, "Book", "library"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            null,
            new AttributeFeature(NS, "Title", 5, "Book", "Title", AttributeFeature.Type.STRING, null)})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Features.classname lists "Item" besides "Book", but Objects.className only "Book". The
        // null entry is skipped and "Title" adds nothing, so five features fill the IN list. A
        // boolean goes through integer for MAX and back; an enumeration gives three columns, a
        // reference two. The default "$1 \" comes out as written, backslash included.
        assertEquals("SELECT Objects.id AS id, Objects.modelId AS modelId, Objects.className as className, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'title' THEN VALUE.stringValue ELSE '$1 \\' END ) AS title, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'order' THEN VALUE.intValue ELSE NULL END ) AS 'order', " //$NON-NLS-1$
                     + "convert( MAX(CASE WHEN Features.featureName = 'available' THEN convert(VALUE.booleanValue,integer) ELSE 1 END ), boolean) AS available, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'genre' THEN VALUE.enumId ELSE NULL END ) AS genre_Id, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'genre' THEN VALUE.enumValue ELSE NULL END ) AS genre_Value, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'genre' THEN VALUE.enumName ELSE NULL END ) AS genre_Name, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'library' THEN VALUE.referencedObjectId ELSE NULL END ) AS library_Id, " //$NON-NLS-1$
                     + "MAX(CASE WHEN Features.featureName = 'library' THEN VALUE.referencedObjectName ELSE NULL END ) AS library_Name " //$NON-NLS-1$
                     + JOINS + "WHERE Objects.className IN ('Book') AND Features.namespace IN ('" + NS + "') " //$NON-NLS-1$ //$NON-NLS-2$
                     + "AND Features.classname IN ('Book','Item') AND Features.featureName IN ('title','order','available','genre','library') " //$NON-NLS-1$
                     + "GROUP BY Objects.id, Objects.modelId, Objects.className", sql); //$NON-NLS-1$
    }

    @Test
    public void defaultValueWithAQuote() {
        // A single quote in a default value must be doubled in the SQL literal, "Bob's" to
        // 'Bob''s'.
        String sql = generator.createSql(NS, new String[] {"Book"}, new String[] {"Book"}, Arrays.asList(new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
            new AttributeFeature(NS, "title", 0, "Book", "title", AttributeFeature.Type.STRING, "Bob's")})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // From the first ", MAX" to the end of " FROM", five characters past its start, which
        // covers the one pivot column.
        assertEquals(", MAX(CASE WHEN Features.featureName = 'title' THEN VALUE.stringValue ELSE 'Bob''s' END ) AS title FROM", //$NON-NLS-1$
                     sql.substring(sql.indexOf(", MAX"), sql.indexOf(" FROM") + 5)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
