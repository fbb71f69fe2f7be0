package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;

import java.io.DataInputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handler to create pseudonym access.
 */
public class PseudoToDoHandler extends TodoHandler {

  /**
   * The todo type
   */
  public static final String TYPE = "pseudonymAccess";

  /**
   * Shell.
   */
  private final Shell shell;

  /**
   * Constructor.
   *
   * @param shell
   *          the shell
   */
  public PseudoToDoHandler(final Shell shell) {
    this.shell = shell;
  }

  @Override
  public boolean handles(
      @Nonnull final String type) {
    return StringUtils.equals(type, TYPE);
  }

  @Override
  public boolean handle(
      @Nonnull final DataInputStream in)
      throws IOException {
    // The stream must be at a string written by writeUTF; a stream that ends early raises
    // EOFException, which goes out as the declared IOException.
    final String institutionId = in.readUTF();
    shell.getPatientService().createPseudonymAccess(institutionId);
    // True is returned only once the service call has come back without throwing.
    return true;
  }
}
