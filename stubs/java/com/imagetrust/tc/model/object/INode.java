package com.imagetrust.tc.model.object;

import java.util.List;

/** Stand-in for the scan server's document model: a node of a batch. */
public interface INode {
    long getId();

    String getTypeName();

    List<IPage> getPages();

    List<IDocument> getDocuments();
}
