/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam, an interface of the JPEG codec that old
 * Sun JDKs shipped and that JDK 7 and later no longer have. metadata-extractor 2.4.0-beta-1 names
 * it in JpegMetadataReader.readMetadata(JPEGDecodeParam), so javac needs the type to resolve any
 * readMetadata call. Compile-only: nothing creates or calls it at run time.
 */
package com.sun.image.codec.jpeg;

/**
 * Empty here, unlike the JDK interface, which declares methods.
 */
public interface JPEGDecodeParam {
}
