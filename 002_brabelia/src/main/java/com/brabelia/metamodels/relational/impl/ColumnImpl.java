/*
 * Exposes a column's type, native type, size figures and nullability, each stored as a feature of
 * the dynamic object and boxed or unboxed on the way in and out.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.Column;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class ColumnImpl extends RelationalEntityImpl implements Column {

    public ColumnImpl( final EClass eClass ) {
        super(eClass);
    }

    /**
     * The type is a plain, non-contained reference to any EObject, so it stays in whatever
     * resource holds it; it is null until set.
     */
    public EObject getType() {
        return (EObject)get("type"); //$NON-NLS-1$
    }

    public void setType( final EObject type ) {
        set("type", type); //$NON-NLS-1$
    }

    public String getNativeType() {
        return (String)get("nativeType"); //$NON-NLS-1$
    }

    public void setNativeType( final String nativeType ) {
        set("nativeType", nativeType); //$NON-NLS-1$
    }

    /**
     * Length, precision and scale read 0 and nullable reads true until set, from the defaults
     * given in RelationalPackage.
     */
    public int getLength() {
        return getInt("length"); //$NON-NLS-1$
    }

    public void setLength( final int length ) {
        set("length", Integer.valueOf(length)); //$NON-NLS-1$
    }

    public int getPrecision() {
        return getInt("precision"); //$NON-NLS-1$
    }

    public void setPrecision( final int precision ) {
        set("precision", Integer.valueOf(precision)); //$NON-NLS-1$
    }

    public int getScale() {
        return getInt("scale"); //$NON-NLS-1$
    }

    public void setScale( final int scale ) {
        set("scale", Integer.valueOf(scale)); //$NON-NLS-1$
    }

    public boolean isNullable() {
        return getBoolean("nullable"); //$NON-NLS-1$
    }

    public void setNullable( final boolean nullable ) {
        set("nullable", Boolean.valueOf(nullable)); //$NON-NLS-1$
    }
}
