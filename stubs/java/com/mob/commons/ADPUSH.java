// Stand-in for the host SDK's descriptor of this product.
package com.mob.commons;

public class ADPUSH {
}
