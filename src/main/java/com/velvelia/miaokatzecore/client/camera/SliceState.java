package com.velvelia.miaokatzecore.client.camera;

/** Explicit lifecycle of one viewing-height slice. */
public enum SliceState {
   /**
    * Constants are listed in lifecycle order. Reordering them changes ordinal() and compareTo
    * results.
    */
   DISABLED,
   PREVIEW,
   APPLYING,
   READY,
   RESTORING
}
