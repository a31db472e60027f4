/*
 * Holds four integer identifiers, each -1 until assigned, and prints them in hex.
 */
package com.normezo.test.model;

public class PnP
{
    public int vendorId = -1;
    public int productId = -1;
    public int productVersion = -1;
    public int companyId = -1;

    @Override
    public String toString()
    {
        // Unset fields print as ffffffff, the hex form of -1.
        return "<vendorId:" + Integer.toHexString(vendorId) + ",productId:" + Integer.toHexString(productId) + ",productVersion:"
                + Integer.toHexString(productVersion) + ",companyId:" + Integer.toHexString(companyId) + ">";
    }
}
