package com.ralrorio.baseproject.app.data;

/**
 * Base of the objects that queries deliver: the fields of a subclass are filled from a document,
 * and id holds the document's id.
 */
public abstract class DataObject {
    public String id;
}
