/*
 * Declares an empty class with no fields or methods.
 */
package cn.pelledor.data;

public class MyLoadManage {

}
