package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.INode;

/** Stand-in for the scan server's release API: one release of a node. */
public interface ReleaseContext {
    INode getReleaseItem();

    String getReleaseParameter(String name);

    Object getSharedObject(String name);

    Object evaluateExpression(String expression, INode node) throws ReleaseException;
}
