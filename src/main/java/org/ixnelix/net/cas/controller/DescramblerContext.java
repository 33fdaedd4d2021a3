/*
 * Loads a control word, possibly encrypted under level keys, into descrambler hardware, and can
 * swap in another ChipController.
 */
package org.ixnelix.net.cas.controller;

public interface DescramblerContext
{
    public void loadCW(int auth_para, CWKey cwkey, Key[] levelKeys, int schemeId) throws CADriverException;
    public void overrideChipContoller(ChipController cc) throws CADriverException;
}
