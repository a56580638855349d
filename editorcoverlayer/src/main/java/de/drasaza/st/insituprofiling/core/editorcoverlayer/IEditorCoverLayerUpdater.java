/*
 * Declares one operation that implementers run for a given IntelliJ VirtualFile.
 */
package de.drasaza.st.insituprofiling.core.editorcoverlayer;

import com.intellij.openapi.vfs.VirtualFile;

public interface IEditorCoverLayerUpdater {
    void updateEditorCoverLayerFor(VirtualFile file);
}
