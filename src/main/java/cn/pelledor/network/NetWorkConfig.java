/*
 * Declares an empty public class with no fields or methods.
 */
package cn.pelledor.network;

public class NetWorkConfig {
}
