// Stand-in for the maker's SDK: a promo of the carousel (an ad without a type).
package com.drarivio.sdk.entities;

public class Promos extends Ad {
}
