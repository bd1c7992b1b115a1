/*
 * Unchecked exception signalling an invalid request, created with or without a message.
 */
package com.zalberio.mapxtreme;

/**
 * Thrown for an invalid request.
 */
public class InvalidRequestException extends RuntimeException {
   public InvalidRequestException() {
      super();
   }

   public InvalidRequestException(String message) {
      super(message);
   }
}
