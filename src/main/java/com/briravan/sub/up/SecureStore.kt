package com.briravan.sub.up

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal object SecureStore {
    private const val FILE = "magic_up_secure"
    private const val K_TOKEN = "site_token"

    // Пытаемся открыть EncryptedSharedPreferences; если Keystore/крипто вдруг
    // недоступен на устройстве — НЕ падаем, а молча деградируем до обычного
    // SharedPreferences. Токен хранится локально в любом случае — разница лишь в
    // шифровании на этом устройстве.
    //
    // Кэшируем уже открытый экземпляр, чтобы не открывать хранилище заново при
    // каждом вызове.
    @Volatile private var cached: SharedPreferences? = null

    private fun sp(ctx: Context): SharedPreferences {
        cached?.let { return it }
        // Throwable is caught, so Errors also lead to the fallback. The fallback uses FILE plus
        // "_fb", so plain values never go into the encrypted file.
        val opened = try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                ctx,
                FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            // Fallback: plain prefs (без шифрования) — лучше так, чем упасть.
            ctx.getSharedPreferences("${FILE}_fb", Context.MODE_PRIVATE)
        }
        // Whichever store opened is cached, fallback included. A failed encrypted open is not
        // retried while the process lives.
        cached = opened
        return opened
    }

    /** Тихая миграция старого ключа: если в защищённом хранилище токена нет, а в старых
     *  plain-prefs он есть — переносим его как есть, затем старый ключ удаляем. */
    fun migrateIfNeeded(ctx: Context, legacy: SharedPreferences) {
        val secure = sp(ctx)
        val secVal = secure.getString(K_TOKEN, null)
        // A blank secure token counts as absent, so a non-blank legacy value replaces it.
        if (secVal.isNullOrBlank()) {
            val leg = legacy.getString(K_TOKEN, null)
            if (!leg.isNullOrBlank()) secure.edit().putString(K_TOKEN, leg).apply()
        }
        // Удаляем legacy вне зависимости от результата — даже если в нём пусто, след всё
        // равно чистим.
        if (legacy.contains(K_TOKEN)) {
            // This runs even when the copy was skipped, so a legacy token is dropped if the secure
            // store already held one.
            try {
                legacy.edit().remove(K_TOKEN).apply()
            } catch (_: Throwable) {
                // Миграция не должна валить вызывающего.
            }
        }
    }

    fun getToken(ctx: Context): String = try {
        // A missing token and any failure give the same result, so callers cannot tell them apart.
        sp(ctx).getString(K_TOKEN, "") ?: ""
    } catch (_: Throwable) {
        // Сбой Keystore/EncryptedSharedPreferences не должен ронять вызывающего —
        // возвращаем пустой токен.
        ""
    }

    fun setToken(ctx: Context, token: String) {
        try {
            // If this throws, the write is lost silently and getToken keeps returning the previous
            // value.
            sp(ctx).edit().putString(K_TOKEN, token).apply()
        } catch (_: Throwable) {
            // Keystore-провал — тихо игнорируем.
        }
    }

    fun clearToken(ctx: Context) {
        try {
            sp(ctx).edit().remove(K_TOKEN).apply()
        } catch (_: Throwable) {
            // Аналогично getToken/setToken: чистка best-effort, не повод падать.
        }
    }
}
