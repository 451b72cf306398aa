package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.INode;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for the scan server's release API: helpers for destinations that follow the image export step. */
public class ReleaseUtility {
    /** The files the image export step left in shared object "ExportedFiles", keyed by node id; empty when none. */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<File>> getExportedIDsMap(ReleaseContext context) {
        Map<Long, List<File>> map = (Map<Long, List<File>>) context.getSharedObject("ExportedFiles");
        return map == null ? Collections.emptyMap() : map;
    }

    /** Adds the node and every document under it. */
    public static void collectReleasableNodes(INode node, List<INode> releasables) {
        releasables.add(node);
        releasables.addAll(node.getDocuments());
    }
}
