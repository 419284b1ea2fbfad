/*
 * Creates an empty Person.Builder, used to name the caller in call-style notifications.
 */
package io.openim.calling;

import android.app.Person;

public abstract class PersonBuilderHelper {
  public static Person.Builder create() {
    return new Person.Builder();
  }
}
