/*
 * Static entry points for the Band API. Each method builds a request URL from its arguments with a
 * BandProtocols helper, wraps it with the caller's listener in a new SimpleJsonWorker, and calls
 * execute on it, so results reach the caller only through that listener. No state is kept between
 * calls, and requestUrl skips URL building for a URL the caller already has.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

public class BandApiClient {

  /**
   * No worker is stored or reused, so two calls send two separate requests, each reporting through
   * the listener it was given.
   */
  public static void checkAccessToken(String accessToken, BandJsonListener listener) {
    String url = BandProtocols.checkAccessToken(accessToken);
    SimpleJsonWorker checkAccessTokenWorker = new SimpleJsonWorker(url, listener);
    checkAccessTokenWorker.execute();
  }

  /**
   * Only the access token goes into the URL; the server's reply reaches the listener the same way
   * as any other response.
   */
  public static void disconnect(String accessToken, BandJsonListener listener) {
    String url = BandProtocols.buildDisconnectUrl(accessToken);
    SimpleJsonWorker disconnectWorker = new SimpleJsonWorker(url, listener);
    disconnectWorker.execute();
  }

  /**
   * Overload without a user key: the URL comes from BandProtocols.profile and carries only the
   * token.
   */
  public static void profile(String accessToken, BandJsonListener listener) {
    String url = BandProtocols.profile(accessToken);
    SimpleJsonWorker profileWorker = new SimpleJsonWorker(url, listener);
    profileWorker.execute();
  }

  /**
   * buildProfileUrl takes the user key first and the token second, the reverse of this method's
   * parameter order, so keep that order when editing.
   */
  public static void profile(String accessToken, String userKey, BandJsonListener listener) {
    String url = BandProtocols.buildProfileUrl(userKey, accessToken);
    SimpleJsonWorker profileWorker = new SimpleJsonWorker(url, listener);
    profileWorker.execute();
  }

  public static void listBands(String accessToken, BandJsonListener listener) {
    String url = BandProtocols.listBands(accessToken);
    SimpleJsonWorker listBandsWorker = new SimpleJsonWorker(url, listener);
    listBandsWorker.execute();
  }

  public static void createBand(String accessToken, String bandName, BandJsonListener listener) {
    String url = BandProtocols.createBand(accessToken, bandName);
    SimpleJsonWorker createBandWorker = new SimpleJsonWorker(url, listener);
    createBandWorker.execute();
  }

  public static void requestJoingBand(String accessToken, String bandKey, BandJsonListener listener) {
    String url = BandProtocols.requestJoingBand(accessToken, bandKey);
    SimpleJsonWorker requestJoingBandWorker = new SimpleJsonWorker(url, listener);
    requestJoingBandWorker.execute();
  }

  /**
   * This overload scopes the member list to bandKey; the overload further down builds its URL from
   * the token alone.
   */
  public static void listBandMembers(String accessToken, String bandKey, BandJsonListener listener) {
    String url = BandProtocols.listBandMembers(accessToken, bandKey);
    SimpleJsonWorker listBandMembersWorker = new SimpleJsonWorker(url, listener);
    listBandMembersWorker.execute();
  }

  public static void inviteBand(String accessToken, String bandKey, String userKey, BandJsonListener listener) {
    String url = BandProtocols.inviteBand(accessToken, bandKey, userKey);
    SimpleJsonWorker inviteBandWorker = new SimpleJsonWorker(url, listener);
    inviteBandWorker.execute();
  }

  /**
   * All seven values are handed to BandProtocols.writePost in the order declared here, so any
   * reordering has to be matched in that call.
   */
  public static void writePost(String accessToken, String bandKey, String message, String imageUrl, String title,
                               String linkText, String linkUrl, BandJsonListener listener) {
    String url = BandProtocols.writePost(accessToken, bandKey, message, imageUrl, title, linkText, linkUrl);
    SimpleJsonWorker writePostWorker = new SimpleJsonWorker(url, listener);
    writePostWorker.execute();
  }

  /**
   * Takes the same parameters as sendInvitation; the two differ only in which BandProtocols
   * builder produces the URL.
   */
  public static void sendMessage(String accessToken, String bandKey, String userKey, String message, String imageUrl,
                          String customUrl, BandJsonListener listener) {
    String protocolUrl = BandProtocols.sendMessage(accessToken, bandKey, userKey, message, imageUrl, customUrl);
    SimpleJsonWorker sendMessageWorker = new SimpleJsonWorker(protocolUrl, listener);
    sendMessageWorker.execute();
  }
  
  public static void listBandMembers(String accessToken, BandJsonListener listener) {
    String url = BandProtocols.listBandMembers(accessToken);
    SimpleJsonWorker listBandMembersWorker = new SimpleJsonWorker(url, listener);
    listBandMembersWorker.execute();
  }
  
  public static void sendInvitation(String accessToken, String bandKey, String userKey, String message, String imageUrl, String customUrl, BandJsonListener listener) {
    String protocolUrl = BandProtocols.sendInvitation(accessToken, bandKey, userKey, message, imageUrl, customUrl);
    SimpleJsonWorker sendInvitationWorker = new SimpleJsonWorker(protocolUrl, listener);
    sendInvitationWorker.execute();
  }

  /**
   * The URL is passed on unchanged, so it must already carry any token or query the request needs.
   */
  public static void requestUrl(String url, BandJsonListener listener) {
    SimpleJsonWorker worker = new SimpleJsonWorker(url, listener);
    worker.execute();
  }
}
