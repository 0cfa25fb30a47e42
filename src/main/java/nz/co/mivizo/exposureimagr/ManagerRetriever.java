/*
 * Gives out one shared retriever whose get(Context) ignores the context and returns Imagr's single
 * shared instance.
 */
package nz.co.mivizo.exposureimagr;

import android.content.Context;

public class ManagerRetriever {

        private static ManagerRetriever NEW_INSTANCE = new ManagerRetriever();

        public static ManagerRetriever get() {
                return NEW_INSTANCE;
        }

        public Imagr get(Context ctx) {
                return Imagr.get();
        }
}
