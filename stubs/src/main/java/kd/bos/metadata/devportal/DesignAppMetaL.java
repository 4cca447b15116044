// Stand-in for the platform's DesignAppMetaL: one language's row of an app's design metadata.
package kd.bos.metadata.devportal;

import kd.bos.metadata.DesignMetaL;

public class DesignAppMetaL extends DesignMetaL {
}
