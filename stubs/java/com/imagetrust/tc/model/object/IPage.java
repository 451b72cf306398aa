package com.imagetrust.tc.model.object;

/** Stand-in for the scan server's document model. */
public interface IPage extends INode {
}
