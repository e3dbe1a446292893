/*
 * Serializable marker type with no fields and serial version 1.
 */
package com.ralbedor.accountmanage.bean;

import java.io.Serializable;

public class DetailImage implements Serializable
{
	private static final long serialVersionUID = 1L;
}
