/*
 * Stand-in for the Windows host, built for Linux: the native library SystemImpl. All it keeps lies
 * under $SYSTEMIMPL_ROOT, else the working folder.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { REG_SZ= 1, REG_BINARY= 3, REG_DWORD= 4, REG_MULTI_SZ= 7 };

static char *mkdirs(char *buf){
	for(char *p= buf + 1; *p; p++)
		if(*p == '/'){
			*p= 0;
			mkdir(buf, 0755);
			*p= '/';
		}
	mkdir(buf, 0755);
	return buf;
}

static char *hostPath(char *buf, const char *sub){
	char *r= getenv("SYSTEMIMPL_ROOT");
	sprintf(buf, "%s/%s", r ? r : ".", sub);
	return buf;
}

/* Appends s, after a "/" where buf isn't empty, each backslash a folder. */
static void append(JNIEnv *env, char *buf, jstring s){
	const char *c= (*env)->GetStringUTFChars(env, s, NULL);
	char *p= buf + strlen(buf);
	if(p > buf)
		*p++= '/';
	for(const char *q= c; *q; q++)
		*p++= *q == '\\' ? '/' : *q;
	*p= 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Registry/<root in hex>/<path>[/<name>]: a key is a folder, a value a file of type and data. */
static void keyPath(JNIEnv *env, jobject o, jstring name, char *buf){
	jclass c= (*env)->GetObjectClass(env, o);
	jstring path= (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "path", "Ljava/lang/String;"));
	char root[32];
	sprintf(root, "Registry/%08X", (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "root", "I")));
	hostPath(buf, root);
	if(path)
		append(env, buf, path);
	if(name)
		append(env, buf, name);
}

static int wanted;

static int isWanted(const struct dirent *e){
	return e->d_type == wanted && e->d_name[0] != '.';
}

/* The key's subkeys (DT_DIR) or values (DT_REG) in name order. */
static int list(JNIEnv *env, jobject o, int type, struct dirent ***l){
	char d[4096];
	keyPath(env, o, NULL, d);
	wanted= type;
	int n= scandir(d, l, isWanted, alphasort);
	return n < 0 ? 0 : n;
}

static void freeList(struct dirent **l, int n){
	while(n--)
		free(l[n]);
	free(l);
}

/* The name after the object's index, or NULL past the end; step moves the index onto it. */
static jstring walk(JNIEnv *env, jobject o, int type, int step){
	jclass c= (*env)->GetObjectClass(env, o);
	jfieldID index= (*env)->GetFieldID(env, c, "index", "I");
	struct dirent **l= NULL;
	int n= list(env, o, type, &l), i= (*env)->GetIntField(env, o, index) + 1;
	jstring name= i < n ? (*env)->NewStringUTF(env, l[i]->d_name) : NULL;
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "count", "I"), n);
	if(step)
		(*env)->SetIntField(env, o, index, i);
	freeList(l, n);
	return name;
}

jboolean Java_system_SubKeyEnumeration_hasMoreElements(JNIEnv *env, jobject o){
	return walk(env, o, DT_DIR, 0) != NULL;
}

jstring Java_system_SubKeyEnumeration_nextKeyName(JNIEnv *env, jobject o){
	return walk(env, o, DT_DIR, 1);
}

jboolean Java_system_RegKeyNameEnumeration_hasMoreElements(JNIEnv *env, jobject o){
	return walk(env, o, DT_REG, 0) != NULL;
}

jstring Java_system_RegKeyNameEnumeration_nextElement(JNIEnv *env, jobject o){
	return walk(env, o, DT_REG, 1);
}

void Java_system_RegKey_createKey(JNIEnv *env, jobject o){
	char d[4096];
	keyPath(env, o, NULL, d);
	mkdirs(d);
}

static int removeEntry(const char *f, const struct stat *s, int flag, struct FTW *w){
	return remove(f);
}

void Java_system_RegKey_regDeleteKey(JNIEnv *env, jobject o, jstring name){
	char d[4096];
	keyPath(env, o, name, d);
	nftw(d, removeEntry, 16, FTW_DEPTH | FTW_PHYS);
}

void Java_system_RegKey_regDeleteValue(JNIEnv *env, jobject o, jstring name){
	char f[4096];
	keyPath(env, o, name, f);
	unlink(f);
}

static void chmodKey(JNIEnv *env, jobject o, int mode){
	char d[4096];
	keyPath(env, o, NULL, d);
	chmod(d, mode);
}

void Java_system_RegKey_setSecurity(JNIEnv *env, jobject o){
	chmodKey(env, o, 0777);
}

void Java_system_RegKey_resetSecurity(JNIEnv *env, jobject o){
	chmodKey(env, o, 0755);
}

static int isA(JNIEnv *env, jobject v, const char *type){
	return (*env)->IsInstanceOf(env, v, (*env)->FindClass(env, type));
}

void Java_system_RegKey_setValue(JNIEnv *env, jobject o, jstring name, jobject value){
	char f[4096];
	int type= isA(env, value, "java/lang/String") ? REG_SZ : isA(env, value, "java/lang/Integer") ? REG_DWORD
			: isA(env, value, "[B") ? REG_BINARY : REG_MULTI_SZ;
	keyPath(env, o, name, f);
	FILE *out= fopen(f, "wb");
	if(!out)
		return;
	fwrite(&type, sizeof type, 1, out);
	if(type == REG_DWORD){
		jint i= (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Integer"), "intValue", "()I"));
		fwrite(&i, sizeof i, 1, out);
	} else if(type == REG_BINARY){
		jbyte *b= (*env)->GetByteArrayElements(env, value, NULL);
		fwrite(b, 1, (*env)->GetArrayLength(env, value), out);
		(*env)->ReleaseByteArrayElements(env, value, b, JNI_ABORT);
	} else{
		/* Each string ends with a 0, and a REG_MULTI_SZ with one more. */
		int n= type == REG_SZ ? 1 : (*env)->GetArrayLength(env, value);
		for(int i= 0; i < n; i++){
			jstring s= type == REG_SZ ? value : (*env)->GetObjectArrayElement(env, value, i);
			const char *c= (*env)->GetStringUTFChars(env, s, NULL);
			fwrite(c, 1, strlen(c) + 1, out);
			(*env)->ReleaseStringUTFChars(env, s, c);
		}
		if(type == REG_MULTI_SZ)
			fputc(0, out);
	}
	fclose(out);
}

jobject Java_system_RegKey_getValue(JNIEnv *env, jobject o, jstring name){
	char f[4096];
	struct stat s;
	keyPath(env, o, name, f);
	if(stat(f, &s) || !S_ISREG(s.st_mode))
		return NULL;
	FILE *in= fopen(f, "rb");
	int type= 0, n= s.st_size - sizeof type, count= 0;
	char *data= calloc(n + 2, 1), *p= data;
	fread(&type, sizeof type, 1, in);
	fread(data, 1, n, in);
	fclose(in);
	jobject value;
	if(type == REG_SZ)
		value= (*env)->NewStringUTF(env, data);
	else if(type == REG_DWORD){
		jclass integer= (*env)->FindClass(env, "java/lang/Integer");
		value= (*env)->NewObject(env, integer, (*env)->GetMethodID(env, integer, "<init>", "(I)V"), *(jint *)data);
	} else if(type == REG_BINARY){
		value= (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, value, 0, n, (jbyte *)data);
	} else{
		for(int i= 0; i < n; i++)
			count+= !data[i];
		value= (*env)->NewObjectArray(env, --count, (*env)->FindClass(env, "java/lang/String"), NULL);
		for(int i= 0; i < count; i++, p+= strlen(p) + 1)
			(*env)->SetObjectArrayElement(env, value, i, (*env)->NewStringUTF(env, p));
	}
	free(data);
	return value;
}

jobjectArray Java_system_RegKey_getString(JNIEnv *env, jobject o){
	struct dirent **l= NULL;
	int n= list(env, o, DT_REG, &l), k= 0;
	jclass string= (*env)->FindClass(env, "java/lang/String");
	jobject found[n + 1];
	for(int i= 0; i < n; i++){
		jobject v= Java_system_RegKey_getValue(env, o, (*env)->NewStringUTF(env, l[i]->d_name));
		if(v && (*env)->IsInstanceOf(env, v, string))
			found[k++]= v;
	}
	freeList(l, n);
	jobjectArray strings= (*env)->NewObjectArray(env, k, string, NULL);
	for(int i= 0; i < k; i++)
		(*env)->SetObjectArrayElement(env, strings, i, found[i]);
	return strings;
}

jstring Java_system_Windows_getWindowsDirectory(JNIEnv *env, jclass c){
	char d[4096];
	return (*env)->NewStringUTF(env, mkdirs(hostPath(d, "Windows")));
}

jstring Java_system_Windows_getSpecialDir(JNIEnv *env, jclass c, jint id){
	char d[4096]= "";
	return (*env)->NewStringUTF(env, id == 16 ? mkdirs(hostPath(d, "Desktop")) : id == 2 ? mkdirs(hostPath(d, "Start Menu/Programs")) : d);
}

void Java_system_Windows_createShortCut_1(JNIEnv *env, jclass c, jstring path, jstring arguments, jstring name, jstring folder, jstring workDir, jstring description, jstring icon){
	const char *fields[]= {"path", "arguments", "workDir", "description", "icon"};
	jstring values[]= {path, arguments, workDir, description, icon};
	char f[4096]= "";
	append(env, f, folder);
	append(env, f, name);
	FILE *out= fopen(strcat(f, ".lnk"), "w");
	for(int i= 0; out && i < 5; i++){
		const char *v= (*env)->GetStringUTFChars(env, values[i], NULL);
		fprintf(out, "%s=%s\n", fields[i], v);
		(*env)->ReleaseStringUTFChars(env, values[i], v);
	}
	if(out)
		fclose(out);
}

jstring Java_system_Windows_getVolID_1(JNIEnv *env, jclass c){
	char d[4096];
	struct stat s;
	stat(mkdirs(hostPath(d, ".")), &s);
	sprintf(d, "%lX", (unsigned long)s.st_dev);
	return (*env)->NewStringUTF(env, d);
}

jint Java_system_Windows_getWinHwnd_1(JNIEnv *env, jclass c, jint pid){
	return 0;
}

jint Java_system_Windows_getDllVersion(JNIEnv *env, jclass c){
	return 1; /* the stand-in's own version */
}

/* No device or machine is rebuilt: each says what is asked. */
static jboolean say(const char *what){
	printf("stand-in host asked to %s\n", what);
	fflush(stdout);
	return JNI_TRUE;
}

void Java_system_Windows_enableDebug(JNIEnv *env, jclass c){
	say("enable debug");
}

void Java_system_Windows_disableDebug(JNIEnv *env, jclass c){
	say("disable debug");
}

jboolean Java_system_Windows_reenumerateDevNode(JNIEnv *env, jclass c){
	return say("rescan devices");
}

void Java_system_Windows_shutdown(JNIEnv *env, jclass c){
	say("shut down");
}

void Java_system_Windows_hibernate(JNIEnv *env, jclass c){
	say("hibernate");
}

/* NTSystem.getCurrent: the process's groups as SIDs, group 0 the local Administrators. */
static void getCurrent(JNIEnv *env, jobject o, jboolean debug){
	int n= getgroups(0, NULL) + 1;
	gid_t g[n];
	char sid[32];
	g[0]= getegid();
	getgroups(n - 1, g + 1);
	jobjectArray ids= (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for(int i= 0; i < n; i++){
		sprintf(sid, g[i] ? "S-1-22-2-%u" : "S-1-5-32-544", g[i]);
		(*env)->SetObjectArrayElement(env, ids, i, (*env)->NewStringUTF(env, sid));
	}
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "groupIDs", "[Ljava/lang/String;"), ids);
}

jint JNI_OnLoad(JavaVM *vm, void *reserved){
	JNIEnv *env;
	JNINativeMethod m= {"getCurrent", "(Z)V", getCurrent};
	(*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8);
	(*env)->RegisterNatives(env, (*env)->FindClass(env, "com/sun/security/auth/module/NTSystem"), &m, 1);
	return JNI_VERSION_1_8;
}
