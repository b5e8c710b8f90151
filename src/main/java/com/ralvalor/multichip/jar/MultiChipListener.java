/*
 * Groups listener interfaces under a package-private marker base; only TFListener declares
 * callbacks, for mounting and removal.
 */
package com.ralvalor.multichip.jar;

public class MultiChipListener {
    interface KeyChangeListener {
    }

    public interface TFListener extends KeyChangeListener {
        public void mountTF();
        public void removeTF();
    }
    
    public interface BlueListener extends KeyChangeListener {
    }
}
