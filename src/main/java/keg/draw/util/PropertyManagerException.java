package keg.draw.util;

/**
 * 設定を行う際に設定項目に不備があるとき送出される例外。
 * 
 * 
 **/

public class PropertyManagerException extends Exception {
}
