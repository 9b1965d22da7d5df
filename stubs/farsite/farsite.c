/*
 * Stand-in for the FarSite X.25 adapter and its driver, built into libfarsite.so: it implements
 * the native methods of X25SocketImpl and carries X.25 calls between sockets of this machine over
 * Unix-domain SOCK_SEQPACKET sockets in Linux's abstract namespace. An SVC listener is bound to
 * the name of its NUA, a PVC to the name of its adapter:line and LCN. A call request record
 * carries the calling address, call user data and raw facilities, a one-byte record confirms
 * the call, and a clear record carries the clear codes and clear user data. It has no adapter,
 * no line, no packet layer, no flow control, and it neither checks nor acts on facilities.
 */
#include <errno.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>
#include "com_brilazo_comms_driver_farsite_X25SocketImpl.h"

#define F(name) JNICALL Java_com_brilazo_comms_driver_farsite_X25SocketImpl_##name
#define MAXFD 4096
#define CLEAR 0x80 /* first byte of a clear record; a data record starts with its Q/M header */

/* laid out as on the wire: a length byte, then the bytes (a string is also NUL-terminated) */
typedef struct { unsigned char len; char b[256]; } blob;

/* the state kept for each descriptor */
static struct x25 {
	blob local, remote, cud, clud, facs;
	jbyte codes[2];
	jint adapter[2], rcvbuf;
} tab[MAXFD];

static jfieldID sdField;

static int fail(JNIEnv *env, int err) {
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c)
		(*env)->ThrowNew(env, c, strerror(err));
	return -1;
}

static int sd(JNIEnv *env, jobject self) {
	return (*env)->GetIntField(env, self, sdField);
}

/* takes a new descriptor into the table with the default state */
static int track(JNIEnv *env, int fd) {
	if (fd < 0)
		return fail(env, errno);
	if (fd >= MAXFD) {
		close(fd);
		return fail(env, EMFILE);
	}
	memset(&tab[fd], 0, sizeof tab[fd]);
	tab[fd].rcvbuf = 128;
	return fd;
}

static void setbytes(blob *d, const void *b, size_t len) {
	d->len = len > 255 ? 255 : len;
	memcpy(d->b, b, d->len);
	d->b[d->len] = 0;
}

static void setarray(JNIEnv *env, blob *d, jbyteArray a) {
	jsize len = (*env)->GetArrayLength(env, a);
	d->len = len > 255 ? 255 : len;
	(*env)->GetByteArrayRegion(env, a, 0, d->len, (jbyte *)d->b);
}

static jbyteArray array(JNIEnv *env, const void *b, jsize len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, len, b);
	return a;
}

/* the abstract socket name for an NUA ("svc") or an adapter:line:LCN ("pvc"), both short */
static socklen_t name(struct sockaddr_un *a, const char *kind, const char *id) {
	memset(a, 0, sizeof *a);
	a->sun_family = AF_UNIX;
	return offsetof(struct sockaddr_un, sun_path) + 1
		+ snprintf(a->sun_path + 1, sizeof a->sun_path - 1, "farsite-x25/%s/%s", kind, id);
}

JNIEXPORT void F(initImpl)(JNIEnv *env, jclass cls) {
	sdField = (*env)->GetFieldID(env, cls, "sd", "I");
}

JNIEXPORT void F(fskCreate)(JNIEnv *env, jobject self) {
	int fd = track(env, socket(AF_UNIX, SOCK_SEQPACKET, 0));
	if (fd >= 0)
		(*env)->SetIntField(env, self, sdField, fd);
}

JNIEXPORT void F(fskBind)(JNIEnv *env, jobject self, jstring nua) {
	int fd = sd(env, self);
	struct sockaddr_un a;
	const char *c = (*env)->GetStringUTFChars(env, nua, NULL);
	if (!c)
		return;
	if (bind(fd, (struct sockaddr *)&a, name(&a, "svc", c)) < 0)
		fail(env, errno);
	else
		setbytes(&tab[fd].local, c, strlen(c));
	(*env)->ReleaseStringUTFChars(env, nua, c);
}

JNIEXPORT void F(fskListen)(JNIEnv *env, jobject self, jint backlog) {
	if (listen(sd(env, self), backlog) < 0)
		fail(env, errno);
}

JNIEXPORT jint F(fskAccept)(JNIEnv *env, jobject self) {
	int fd = sd(env, self), nfd;
	unsigned char req[3 * 256] = {0}, *p = req;
	if ((nfd = track(env, accept(fd, NULL, NULL))) < 0)
		return -1;
	ssize_t n = recv(nfd, req, sizeof req, 0);
	if (n <= 0 || send(nfd, "", 1, MSG_NOSIGNAL) < 0) {
		int err = n == 0 ? ECONNRESET : errno;
		close(nfd);
		return fail(env, err);
	}
	struct x25 *s = &tab[nfd];
	s->local = tab[fd].local;
	blob *in[] = {&s->remote, &s->cud, &s->facs};
	for (int i = 0; i < 3; p += 1 + *p, i++)
		setbytes(in[i], p + 1, *p);
	return nfd;
}

/* the first of the two sockets on a PVC binds its name and waits; the second connects to it */
static int pvc(int fd, struct sockaddr_un *a, socklen_t len) {
	int peer;
	while (bind(fd, (struct sockaddr *)a, len) < 0) {
		if (errno != EADDRINUSE)
			return -1;
		if (connect(fd, (struct sockaddr *)a, len) == 0)
			return 0;
		if (errno != ECONNREFUSED)
			return -1;
	}
	if (listen(fd, 1) < 0 || (peer = accept(fd, NULL, NULL)) < 0)
		return -1;
	dup2(peer, fd);
	return close(peer);
}

/* sends the call request and waits for its confirmation */
static int call(int fd, struct x25 *s, struct sockaddr_un *a, socklen_t len) {
	unsigned char req[3 * 256], *p = req;
	blob *out[] = {&s->local, &s->cud, &s->facs};
	if (connect(fd, (struct sockaddr *)a, len) < 0)
		return -1;
	for (int i = 0; i < 3; p += 1 + out[i]->len, i++)
		memcpy(p, out[i], 1 + out[i]->len);
	if (send(fd, req, p - req, MSG_NOSIGNAL) < 0)
		return -1;
	ssize_t n = recv(fd, req, 1, 0);
	if (n == 0)
		errno = ECONNREFUSED;
	return n > 0 ? 0 : -1;
}

JNIEXPORT void F(fskConnect)(JNIEnv *env, jobject self, jstring nua, jint option) {
	int fd = sd(env, self);
	struct x25 *s = &tab[fd];
	struct sockaddr_un a;
	char id[64];
	const char *c = (*env)->GetStringUTFChars(env, nua, NULL);
	if (!c)
		return;
	snprintf(id, sizeof id, "%d:%d:%s", s->adapter[0], s->adapter[1], c + 1);
	if ((c[0] == '+' ? pvc(fd, &a, name(&a, "pvc", id)) : call(fd, s, &a, name(&a, "svc", c))) < 0)
		fail(env, errno);
	else
		setbytes(&s->remote, c, strlen(c));
	(*env)->ReleaseStringUTFChars(env, nua, c);
}

/* a connected socket sends its clear record; a listening one wakes its waiting accept */
JNIEXPORT void F(fskShutdown)(JNIEnv *env, jobject self) {
	int fd = sd(env, self);
	struct x25 *s = &tab[fd];
	unsigned char clr[3 + 255] = {CLEAR, s->codes[0], s->codes[1]};
	memcpy(clr + 3, s->clud.b, s->clud.len);
	send(fd, clr, 3 + s->clud.len, MSG_NOSIGNAL | MSG_DONTWAIT);
	shutdown(fd, SHUT_RDWR);
}

JNIEXPORT void F(fskClose)(JNIEnv *env, jobject self) {
	if (close(sd(env, self)) < 0)
		fail(env, errno);
}

JNIEXPORT jint F(fskSend)(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	if (!b)
		return -1;
	ssize_t n = send(sd(env, self), b, len, MSG_NOSIGNAL);
	int err = errno;
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
	return n < 0 ? fail(env, err) : n;
}

/* a clear record, or the other end gone, gives 0 */
JNIEXPORT jint F(fskRecv)(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
	int fd = sd(env, self), size = len > 3 + 255 ? len : 3 + 255;
	struct x25 *s = &tab[fd];
	unsigned char *b = malloc(size);
	if (!b)
		return fail(env, ENOMEM);
	ssize_t n = recv(fd, b, size, 0);
	if (n < 0)
		n = errno == ECONNRESET ? 0 : fail(env, errno);
	else if (n > 0 && b[0] == CLEAR) {
		memcpy(s->codes, b + 1, 2);
		setbytes(&s->clud, b + 3, n - 3);
		n = 0;
	} else if (n > len)
		n = len;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)b);
	free(b);
	return n;
}

JNIEXPORT jbyteArray F(fskGetCUD)(JNIEnv *env, jobject self, jboolean clear) {
	struct x25 *s = &tab[sd(env, self)];
	blob *b = clear ? &s->clud : &s->cud;
	return array(env, b->b, b->len);
}

JNIEXPORT void F(fskSetCUD)(JNIEnv *env, jobject self, jbyteArray input, jboolean clear) {
	struct x25 *s = &tab[sd(env, self)];
	setarray(env, clear ? &s->clud : &s->cud, input);
}

JNIEXPORT void F(fskSetLocalNUA)(JNIEnv *env, jobject self, jstring nua) {
	const char *c = (*env)->GetStringUTFChars(env, nua, NULL);
	if (!c)
		return;
	setbytes(&tab[sd(env, self)].local, c, strlen(c));
	(*env)->ReleaseStringUTFChars(env, nua, c);
}

JNIEXPORT jbyteArray F(fskGetClearCodes)(JNIEnv *env, jobject self) {
	return array(env, tab[sd(env, self)].codes, 2);
}

JNIEXPORT void F(fskSetClearCodes)(JNIEnv *env, jobject self, jbyteArray code) {
	(*env)->GetByteArrayRegion(env, code, 0, 2, tab[sd(env, self)].codes);
}

JNIEXPORT jbyteArray F(fskGetRawFacilities)(JNIEnv *env, jobject self) {
	blob *b = &tab[sd(env, self)].facs;
	return array(env, b->b, b->len);
}

JNIEXPORT void F(fskSetRawFacilities)(JNIEnv *env, jobject self, jbyteArray input) {
	setarray(env, &tab[sd(env, self)].facs, input);
}

JNIEXPORT jstring F(fskGetAddr)(JNIEnv *env, jobject self, jboolean local) {
	struct x25 *s = &tab[sd(env, self)];
	return (*env)->NewStringUTF(env, local ? s->local.b : s->remote.b);
}

JNIEXPORT jintArray F(fskGetAdapter)(JNIEnv *env, jobject self) {
	jintArray a = (*env)->NewIntArray(env, 2);
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, 2, tab[sd(env, self)].adapter);
	return a;
}

JNIEXPORT void F(fskSetAdapter)(JNIEnv *env, jobject self, jintArray adapter) {
	(*env)->GetIntArrayRegion(env, adapter, 0, 2, tab[sd(env, self)].adapter);
}

JNIEXPORT jint F(fskGetRcvBuf)(JNIEnv *env, jobject self) {
	return tab[sd(env, self)].rcvbuf;
}

JNIEXPORT void F(fskSetRcvBuf)(JNIEnv *env, jobject self, jint len) {
	tab[sd(env, self)].rcvbuf = len;
}
