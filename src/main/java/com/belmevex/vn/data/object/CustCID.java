package com.belmevex.vn.data.object;

/**
 * An entry of the list that GlobalData keeps under listCustCID.
 */
public class CustCID {
}
