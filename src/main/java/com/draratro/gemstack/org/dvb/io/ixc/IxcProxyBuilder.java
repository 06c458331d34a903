package com.draratro.gemstack.org.dvb.io.ixc;

import com.draratro.gemstack.core.CoreIxcClassLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates the proxy classes of IXC: a proxy class implements the remote interfaces of a bound
 * object's class as the looking-up application's loader sees them, and each of its methods packs
 * its arguments and calls IxcProxy.invoke with the method's name and descriptor.
 */
public class IxcProxyBuilder implements Opcodes {
    private static final String PROXY = "com/draratro/gemstack/org/dvb/io/ixc/$Proxy";
    private static final String DISPATCHER = "com/draratro/gemstack/org/dvb/io/ixc/IxcProxy";
    /** Wrapper classes by ASM type sort, BOOLEAN (1) to DOUBLE (8). */
    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
        "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    /**
     * Returns the proxy class for remoteClass in lookupLoader, defining it on first use. Its name
     * lists the interfaces, for example "...$Proxy+app-Service", so it is found again.
     */
    public static synchronized Class getProxyClass(Class remoteClass, CoreIxcClassLoader lookupLoader)
            throws RemoteException {
        Class[] ifaces = remoteInterfaces(remoteClass, (ClassLoader)lookupLoader);
        if (ifaces.length == 0) {
            throw new RemoteException("no remote interface of " + remoteClass.getName() + " is visible");
        }
        String name = PROXY;
        String[] names = new String[ifaces.length];
        for (int i = 0; i < ifaces.length; i++) {
            names[i] = Type.getInternalName(ifaces[i]);
            name += "+" + ifaces[i].getName().replace('.', '-');
        }
        Class c = lookupLoader.findLoadedProxyClass(name);
        if (c != null) {
            return c;
        }
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, name, null, "java/lang/Object", names);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        Hashtable done = new Hashtable();
        for (int i = 0; i < ifaces.length; i++) {
            Method[] methods = ifaces[i].getMethods();
            for (int j = 0; j < methods.length; j++) {
                String key = key(methods[j]);
                if (!Modifier.isStatic(methods[j].getModifiers()) && done.put(key, key) == null) {
                    addMethod(cw, methods[j], key);
                }
            }
        }
        cw.visitEnd();
        return lookupLoader.defineProxyClass(name, cw.toByteArray());
    }

    /**
     * Writes: return (R) IxcProxy.invoke(this, key, new Object[] {boxed arguments});
     */
    private static void addMethod(ClassWriter cw, Method m, String key) {
        String desc = Type.getMethodDescriptor(m);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, m.getName(), desc, null, null);
        Type[] args = Type.getArgumentTypes(desc);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(key);
        mv.visitLdcInsn(Integer.valueOf(args.length));
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        for (int i = 0, slot = 1; i < args.length; slot += args[i++].getSize()) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(Integer.valueOf(i));
            mv.visitVarInsn(args[i].getOpcode(ILOAD), slot);
            String box = box(args[i]);
            if (box != null) {
                mv.visitMethodInsn(INVOKESTATIC, box, "valueOf", "(" + args[i].getDescriptor() + ")L" + box + ";", false);
            }
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESTATIC, DISPATCHER, "invoke",
                           "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false);
        Type ret = Type.getReturnType(desc);
        String box = box(ret);
        if (ret.getSort() == Type.VOID) {
            mv.visitInsn(POP);
        } else if (box != null) {
            mv.visitTypeInsn(CHECKCAST, box);
            mv.visitMethodInsn(INVOKEVIRTUAL, box, ret.getClassName() + "Value", "()" + ret.getDescriptor(), false);
        } else {
            mv.visitTypeInsn(CHECKCAST, ret.getInternalName());
        }
        mv.visitInsn(ret.getOpcode(IRETURN));
        mv.visitMaxs(0, 0);
    }

    private static String box(Type t) {
        return (t.getSort() < BOXES.length) ? BOXES[t.getSort()] : null;
    }

    /**
     * Name and descriptor, the same for a method whichever loader sees its interface.
     */
    static String key(Method m) {
        return m.getName() + Type.getMethodDescriptor(m);
    }

    /**
     * The public Remote interfaces that c and its superclasses implement, as loader l sees them;
     * those l cannot load are left out.
     */
    static Class[] remoteInterfaces(Class c, ClassLoader l) {
        Vector v = new Vector();
        for (; c != null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                if (Remote.class.isAssignableFrom(is[i])) {
                    try {
                        Class s = Class.forName(is[i].getName(), false, l);
                        if (Modifier.isPublic(s.getModifiers()) && !v.contains(s)) {
                            v.addElement(s);
                        }
                    } catch (ClassNotFoundException e) {
                        // not visible to that loader
                    }
                }
            }
        }
        return (Class[])v.toArray(new Class[v.size()]);
    }
}
